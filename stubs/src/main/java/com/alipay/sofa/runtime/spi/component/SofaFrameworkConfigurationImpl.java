/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import java.util.HashMap;
import java.util.Map;

public class SofaFrameworkConfigurationImpl implements SofaFrameworkConfiguration {
    private final Map<String, String> configs;

    public SofaFrameworkConfigurationImpl(Map<String, String> configs) {
        this.configs = new HashMap<String, String>(configs);
    }

    @Override
    public String getConfig(String key) {
        return configs.get(key);
    }

    @Override
    public Map<String, String> getConfigs() {
        return configs;
    }
}
