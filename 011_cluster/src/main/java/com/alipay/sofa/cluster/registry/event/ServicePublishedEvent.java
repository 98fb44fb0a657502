package com.alipay.sofa.cluster.registry.event;

import java.util.EventObject;

public class ServicePublishedEvent extends EventObject {

    /**
     * Constructs a prototypical Event.
     *
     * @param source The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public ServicePublishedEvent(Object source) {
        // source must be non-null, otherwise EventObject throws IllegalArgumentException.
        super(source);
    }
}
