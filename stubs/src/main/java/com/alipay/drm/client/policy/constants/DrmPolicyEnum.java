/* Stand-in for the dynamic-config (DRM) client. */
package com.alipay.drm.client.policy.constants;

public interface DrmPolicyEnum {
}
