/* Stand-in for the dynamic-config (DRM) client. */
package com.alipay.drm.client;

public class DRMClient {
}
