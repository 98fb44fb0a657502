package com.alipay.sofa.rest.registry.event;

import java.util.EventObject;

/**
 * @description: 服务发布事件
 */
public class ServicePublishedEvent extends EventObject {
    /**
     * Constructs a prototypical Event.
     *
     * @param source The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public ServicePublishedEvent(Object source) {
        // Whatever was published travels only as the event source; this event carries no other
        // field.
        super(source);
    }
}
