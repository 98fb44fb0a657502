/* Stand-in for the dynamic-config (DRM) client. */
package com.alipay.drm.client.api.model;

public interface DistributedResourceConstant {
}
