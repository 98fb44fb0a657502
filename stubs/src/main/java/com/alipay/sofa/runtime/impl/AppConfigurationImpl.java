/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.impl;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An application's settings: its config files, with the JVM's system properties as fall-back. */
public class AppConfigurationImpl implements AppConfiguration {
    private final Map<String, String> config = new ConcurrentHashMap<String, String>();

    public AppConfigurationImpl(Map<String, String> properties) {
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    config.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public String getPropertyValue(String key) {
        String value = config.get(key);
        return value != null ? value : System.getProperty(key);
    }

    @Override
    public String getPropertyValue(String key, String defaultValue) {
        String value = getPropertyValue(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public void setProperty(String key, String value) {
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, value);
        }
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }
}
