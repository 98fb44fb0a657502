package com.alipay.sofa.service.api.drm;

import com.alipay.sofa.service.spi.drm.DistributedResourceManager;

/**
 * The legacy dynamic-config client; it hands resources on to the current client.
 */
public class DRMClient implements DistributedResourceManager {
    private static final DRMClient INSTANCE = new DRMClient();

    public static DistributedResourceManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void register(Object resource) {
        com.alipay.drm.client.DRMClient.getInstance().register(resource, (String) null);
    }
}
