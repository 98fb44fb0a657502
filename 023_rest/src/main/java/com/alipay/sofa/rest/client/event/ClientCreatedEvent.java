package com.alipay.sofa.rest.client.event;

import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.event.Event;

import javax.ws.rs.client.Client;

/**
 * provide an event which will be triggered once client has been created.
 *
 */
public class ClientCreatedEvent extends Event<Client> {

    /**
     * constructor
     *
     * @param client client instance
     * @param config client config instance
     */
    public ClientCreatedEvent(Client client, ClientConfig config) {
        // The client is the event payload; the config it was built from is carried beside it for
        // listeners that need both.
        super(client);
        clientConfig = config;
    }

    /*
     * client config instance
     */
    private ClientConfig clientConfig;

    /**
     * get clientConfig
     *
     * @return clientConfig
     */
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

}
