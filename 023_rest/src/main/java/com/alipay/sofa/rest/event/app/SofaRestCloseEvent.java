package com.alipay.sofa.rest.event.app;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.event.Event;

/**
 *
 * 停机事件，source为{@link RestBootstrap}<br>
 *
 */
public class SofaRestCloseEvent extends Event<RestBootstrap> {

    /**
     * Constructs a prototypical Event.
     *
     * @param source       The object on which the Event initially occurred.
     */
    public SofaRestCloseEvent(RestBootstrap source) {
        // The dispatcher passes this concrete class to supportsEventType, so listeners must accept
        // SofaRestCloseEvent itself.
        super(source);
    }
}
