/*
 * Configuration source whose reads and listener calls are all handed to a PropertiesConfiguration
 * held in delegateConfig, named by sourceName. Subclasses must assign delegateConfig before any
 * call is made. updateConfiguration parses a properties-format string and replaces the delegate's
 * whole property set with it.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.sofa.configuration.ConfigChangeListener;
import com.alipay.sofa.configuration.impl.AbstractConfiguration;
import com.alipay.sofa.configuration.impl.PropertiesConfiguration;

import java.util.Set;

public class AbstractDrmConfiguration extends AbstractConfiguration {

    protected String                   sourceName;

    /**
     * Null until a subclass assigns it, so every method below needs it set first.
     */
    protected PropertiesConfiguration  delegateConfig;

    public AbstractDrmConfiguration(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public String sourceName() {
        return sourceName;
    }

    @Override
    public Set<String> keySet() {
        return delegateConfig.keySet();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return delegateConfig.getProperty(key, defaultValue);
    }

    @Override
    public void addChangeListener(ConfigChangeListener listener) {
        delegateConfig.addChangeListener(listener);
    }

    @Override
    public void addChangeListener(ConfigChangeListener listener, Set<String> interestedKeys,
                                  Set<String> interestedKeyPrefixes) {
        delegateConfig.addChangeListener(listener, interestedKeys, interestedKeyPrefixes);
    }

    @Override
    public boolean removeChangeListener(ConfigChangeListener listener) {
        return delegateConfig.removeChangeListener(listener);
    }

    /**
     * 更新配置
     *
     * @param newProperties properties info with String format
     */
    public void updateConfiguration(String newProperties) {
        // All properties are replaced, not merged. A blank string parses to empty Properties, so
        // every key is dropped. Example: going from "a=1\nb=2" to "a=3" leaves only a=3.
        delegateConfig.replaceProperties(DrmUtils.str2Properties(newProperties));
    }
}
