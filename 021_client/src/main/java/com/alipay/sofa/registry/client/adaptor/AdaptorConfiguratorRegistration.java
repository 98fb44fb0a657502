/*
 * Builds a legacy SubscriberRegistration for a configuration data id from an API
 * ConfiguratorRegistration plus client-wide settings. The values are copied once, at construction.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.registration.ConfiguratorRegistration;
import com.alipay.sofa.registry.client.util.StringUtils;

public class AdaptorConfiguratorRegistration extends SubscriberRegistration {

    private ConfiguratorRegistration registration;

    private RegistryClientConfig config;

    public AdaptorConfiguratorRegistration(String dataId, ConfiguratorRegistration registration, RegistryClientConfig config) {
        // The data id doubles as the legacy registration's name argument.
        super(dataId, dataId);
        this.registration = registration;
        this.config = config;
        init();
    }

    private void init() {
        // Without a config nothing is copied, not even the group from the API registration.
        if (null == config) {
            return;
        }
        // A non-empty app name on the registration wins. An empty or missing one falls back to the
        // client config's app name.
        if (StringUtils.isNotEmpty(registration.getAppName())) {
            super.setAppName(registration.getAppName());
        } else {
            super.setAppName(config.getAppName());
        }
        super.setGroup(registration.getGroup());
        super.setInstanceId(config.getInstanceId());
        super.setSecretKey(config.getSecretKey());
        super.setAccessKey(config.getAccessKey());
    }
}
