/*
 * Groups event listeners by the event class each one declares, and delivers a fired event to those
 * registered for exactly its runtime class. An injected listener set replaces all earlier
 * registrations, register adds one at a time, and fire reads without locking.
 */
package com.alipay.sofa.cluster.common.event;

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
 * 事件注册中心
 *
 */
public class EventProcessService {

    private final Map<Class, CopyOnWriteArrayList<EventListener>> listenerMap = new ConcurrentHashMap<Class, CopyOnWriteArrayList<EventListener>>();

    @Inject(optional = true)
    public void setListeners(Set<EventListener> listeners) {
        // Clearing first makes each injection a full replacement; a null or empty set leaves no
        // listeners.
        listenerMap.clear();
        if (null != listeners && listeners.size() > 0) {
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

    public void register(EventListener eventListener) {
        Preconditions.checkArgument(eventListener.supportsEventType() != null, "");

        // When a list exists, addIfAbsent skips a listener already registered for this class.
        CopyOnWriteArrayList<EventListener> listeners = listenerMap.get(eventListener
                .supportsEventType());
        if (null != listeners) {
            listeners.addIfAbsent(eventListener);
            return;
        } else {
            listeners = new CopyOnWriteArrayList<EventListener>();
            // If another thread put a list first, putIfAbsent returns it and the listener joins
            // that list, so no registration is lost.
            CopyOnWriteArrayList<EventListener> existing = listenerMap.putIfAbsent(
                eventListener.supportsEventType(), listeners);
            if (null != existing) {
                listeners = existing;
            }
            listeners.addIfAbsent(eventListener);
        }
    }

    public <T extends EventObject> void fire(T eventObject) {
        // Lookup is by exact class, so listeners for a superclass of the event are not called.
        List<EventListener> listeners = listenerMap.get(eventObject.getClass());
        if (null != listeners && listeners.size() > 0) {
            for (EventListener listener : listeners) {
                listener.onEvent(eventObject);
            }
        }
    }
}
