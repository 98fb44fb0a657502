package com.alipay.sofa.rest.event.app;

import com.alipay.sofa.rest.event.Event;

import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 *
 * 启动成功事件，source为{@link ResteasyDeployment}<br>
 *
 */
public class SofaRestStartedEvent extends Event<ResteasyDeployment> {

    /**
     * Constructs a prototypical Event.
     *
     * @param source       The object on which the Event initially occurred.
     */
    public SofaRestStartedEvent(ResteasyDeployment source) {
        // The dispatcher passes this concrete class to supportsEventType, so listeners must accept
        // SofaRestStartedEvent itself.
        super(source);
    }
}
