package com.alipay.sofa.service.spi.drm;

/**
 * The legacy dynamic-config registration: a resource is registered without an application name.
 */
public interface DistributedResourceManager {
    void register(Object resource);
}
