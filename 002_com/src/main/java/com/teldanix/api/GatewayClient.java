package com.teldanix.api;

/**
 * SOFAGateway client to register/unregister publishers(providers).
 *
 */
public interface GatewayClient {
    /**
     * Register the publisher(bean provider) to gateway.
     *
     * @param publisher the publisher
     */
    void register(Publisher publisher);

    /**
     * Unregister the publisher(bean provider) from gateway.
     *
     * @param publisher the publisher
     */
    void unRegister(Publisher publisher);

}
