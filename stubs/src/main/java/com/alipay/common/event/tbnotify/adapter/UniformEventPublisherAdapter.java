/* Stand-in for the message-event client: in-process publisher and subscriber adapters; a subscriber receives what publishers of its topic send. */
package com.alipay.common.event.tbnotify.adapter;

import com.alipay.common.event.Result;

import java.util.List;

/** Sends events to the subscribers of a topic. */
public class UniformEventPublisherAdapter {
    private String appName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    /** Ready once it knows its application. */
    public Result checkService() {
        return appName == null ? new Result(false, "publisher has no app name")
            : new Result(true, null);
    }

    public int publish(String topic, Object payload) {
        List<UniformEventSubscriberAdapter> list = UniformEventSubscriberAdapter.SUBSCRIBERS.get(topic);
        if (list == null) {
            return 0;
        }
        for (UniformEventSubscriberAdapter subscriber : list) {
            subscriber.deliver(topic, payload);
        }
        return list.size();
    }
}
