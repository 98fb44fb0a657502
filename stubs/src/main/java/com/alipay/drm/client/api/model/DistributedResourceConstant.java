/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client.api.model;

public interface DistributedResourceConstant {
    String DRM_APP_NAME = "appName";
    String DRM_REF      = "ref";
}
