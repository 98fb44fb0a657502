/* Stand-in for the message-event client: in-process publisher and subscriber adapters; a subscriber receives what publishers of its topic send. */
package com.alipay.common.event.tbnotify.adapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Subscribes its listener to its topic once afterPropertiesSet runs. */
public class UniformEventSubscriberAdapter {
    static final Map<String, List<UniformEventSubscriberAdapter>> SUBSCRIBERS = new ConcurrentHashMap<String, List<UniformEventSubscriberAdapter>>();

    public interface EventListener {
        void onEvent(String topic, Object payload);
    }

    private String        appName;
    private String        topic;
    private EventListener listener;
    private volatile boolean started;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    public void init() {
        afterPropertiesSet();
    }

    public synchronized void afterPropertiesSet() {
        if (started || topic == null) {
            return;
        }
        List<UniformEventSubscriberAdapter> list = SUBSCRIBERS.get(topic);
        if (list == null) {
            list = new CopyOnWriteArrayList<UniformEventSubscriberAdapter>();
            SUBSCRIBERS.put(topic, list);
        }
        list.add(this);
        started = true;
    }

    void deliver(String topic, Object payload) {
        if (listener != null) {
            listener.onEvent(topic, payload);
        }
    }
}
