/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client;

import com.alipay.drm.client.api.model.Config;

public interface DistributedResourceManager {
    void register(Object resource, String appName);

    void register(Object resource, Config config);
}
