/*
 * Keeps event listeners grouped by the event class each one supports, and calls them when an event
 * of that class is fired. Guice may inject a starting set, which replaces all current listeners;
 * register adds more one at a time, and fire walks the list for the event's exact runtime class in
 * registration order. The concurrent map and copy-on-write lists let fire and getListeners iterate
 * without locking while register runs.
 */
package com.alipay.sofa.rest.registry.common.event;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <pre>
 * 事件处理服务框架
 * </pre>
 * 
 */
public class EventProcessService {

    /** 监听处理事件map*/
    private final Map<Class, CopyOnWriteArrayList<EventListener>> listenerMap = new ConcurrentHashMap<Class, CopyOnWriteArrayList<EventListener>>();

    /**
     * Guice calls this only when a Set<EventListener> binding exists; clearing first makes the
     * injected set replace anything registered before.
     */
    @Inject(optional = true)
    public void setListeners(final Set<EventListener> listeners) {
        listenerMap.clear();
        if (listeners != null && listeners.size() > 0) {
            for (EventListener listener : listeners) {
                register(listener);
            }
        }
    }

    public List<EventListener> getListeners() {
        List<EventListener> eventListeners = Lists.newArrayList();
        for (CopyOnWriteArrayList<EventListener> listeners : listenerMap.values()) {
            eventListeners.addAll(listeners);
        }

        return Collections.unmodifiableList(eventListeners);
    }

    /**
     * 注册事件监听.
     * <p/>
     * 同类型的事件,可注册多个监听器,能以注册顺序先后进行处理.
     *
     * @param eventListener 事件监听者
     */
    public synchronized void register(final EventListener eventListener) {
        // A listener with no event type fails with IllegalArgumentException, and a null listener
        // throws NullPointerException here.
        Preconditions.checkArgument(eventListener.supportsEventType() != null, "");

        CopyOnWriteArrayList<EventListener> listeners = listenerMap.get(eventListener
            .supportsEventType());
        if (listeners != null) {
            if (!listeners.contains(eventListener)) listeners.add(eventListener);
        } else {
            listeners = new CopyOnWriteArrayList<EventListener>(new EventListener[] { eventListener });
            listenerMap.put(eventListener.supportsEventType(), listeners);
        }
    }

    /**
     * 触发事件,执行事件的监听者动作.
     *
     * @param eventObject 事件对象
     */
    public <T extends EventObject> void fire(final T eventObject) {
        // The lookup uses the exact runtime class, so a listener registered for a superclass such
        // as EventObject is not called for a subclass event.
        List<EventListener> listeners = listenerMap.get(eventObject.getClass());
        if (listeners != null && listeners.size() > 0) {
            for (EventListener listener : listeners) {
                listener.onEvent(eventObject);
            }
        }
    }
}
