/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client.policy.constants;

public enum DrmPolicyEnum {
    ROUTE_CLIENT, ROUTE_SERVER, ALL
}
