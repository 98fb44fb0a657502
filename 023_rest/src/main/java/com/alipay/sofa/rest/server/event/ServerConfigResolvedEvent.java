/*
 * Wraps a ServerConfig as the source of an Event, so listeners of this event type receive that
 * configuration object.
 */
package com.alipay.sofa.rest.server.event;

import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.server.ServerConfig;

public class ServerConfigResolvedEvent extends Event<ServerConfig> {

    public ServerConfigResolvedEvent(ServerConfig source) {
        super(source);
    }

}
