/* Stand-in for the security client's global switch resource (a dynamic-config resource in the
   real client): a plain bean with no work of its own here. */
package com.alipay.sofa.security.switcher.drm;

public class GlobalSwitchResource {
}
