package com.alipay.sofa.rest.event.app;

import com.alipay.sofa.rest.event.Event;

import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 *
 * 启动事件，source为{@link ResteasyDeployment}<br>
 *
 */
public class SofaRestStartupEvent extends Event<ResteasyDeployment> {

    /**
     * Constructs a prototypical Event.
     *
     * @param source       The object on which the Event initially occurred.
     */
    public SofaRestStartupEvent(ResteasyDeployment source) {
        // The dispatcher passes this concrete class to supportsEventType, so listeners must accept
        // SofaRestStartupEvent itself.
        super(source);
    }
}
