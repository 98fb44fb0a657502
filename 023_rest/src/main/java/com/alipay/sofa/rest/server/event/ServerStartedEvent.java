/*
 * Wraps a Server as the source of an Event, so listeners of this event type receive that server
 * instance.
 */
package com.alipay.sofa.rest.server.event;

import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.server.Server;

public class ServerStartedEvent extends Event<Server> {

    public ServerStartedEvent(Server source) {
        super(source);
    }

}
