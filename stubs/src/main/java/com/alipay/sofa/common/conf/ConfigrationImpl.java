/* Stand-in for the legacy configuration API: an application's settings as a read-only map. */
package com.alipay.sofa.common.conf;

import java.util.Map;

public class ConfigrationImpl implements Configration {
    private final Map<String, String> properties;

    public ConfigrationImpl(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String getPropertyValue(String key) {
        return properties.get(key);
    }
}
