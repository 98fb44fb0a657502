package com.alipay.sofa.rest.client.event;

import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.event.Event;
import com.google.inject.Inject;

/**
 * provide an event which will be triggered once ClientConfig has been resolved.
 *
 */
public class ClientConfigResolvedEvent extends Event<ClientConfig> {

    /**
     * constructor
     *
     * @param clientConfig client config obj
     */
    @Inject
    public ClientConfigResolvedEvent(ClientConfig clientConfig) {
        // Guice can build this event on its own, with the ClientConfig bound in the injector as
        // its payload.
        super(clientConfig);
    }
}
