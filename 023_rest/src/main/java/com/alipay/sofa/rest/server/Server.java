package com.alipay.sofa.rest.server;

import com.alipay.sofa.rest.server.service.Service;

import java.util.Collection;

/**
 * Server functions.
 *
 */
public interface Server {

    /**
     * Start server.
     */
    void start();

    /**
     * Stop server.
     */
    void stop();

    /**
     * Returns the service collection deployed on this server.
     *
     * @return service list
     */
    Collection<Service> getServices();

    /**
     * Register new service on this server.
     * 
     * @param service the new service
     */
    void registerService(Service service);
}
