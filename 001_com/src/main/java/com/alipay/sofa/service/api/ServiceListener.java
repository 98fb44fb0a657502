package com.alipay.sofa.service.api;

/**
 * Listener an application gives a service or reference binding (serviceListener attribute or
 * bean id); the binding hands it to the service metadata.
 */
public interface ServiceListener {
}
