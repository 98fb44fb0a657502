/* Stand-in for the registry client's configurator registration. */
package com.alipay.sofa.registry.client.api.registration;

import com.alipay.sofa.registry.client.api.ConfigDataObserver;

public class ConfiguratorRegistration extends BaseRegistration {

    private ConfigDataObserver configDataObserver;

    public ConfiguratorRegistration(String dataId, ConfigDataObserver configDataObserver) {
        this.dataId = dataId;
        this.configDataObserver = configDataObserver;
    }

    public ConfigDataObserver getConfigDataObserver() {
        return configDataObserver;
    }

    public void setConfigDataObserver(ConfigDataObserver configDataObserver) {
        this.configDataObserver = configDataObserver;
    }
}
