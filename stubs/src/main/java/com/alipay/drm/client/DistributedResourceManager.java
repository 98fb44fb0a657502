/* Stand-in for the dynamic-config (DRM) client. */
package com.alipay.drm.client;

public interface DistributedResourceManager {
}
