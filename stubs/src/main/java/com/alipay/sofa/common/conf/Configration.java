/* Stand-in for the legacy configuration API: an application's settings as a read-only map. */
package com.alipay.sofa.common.conf;

public interface Configration {
    String getPropertyValue(String key);
}
