/*
 * Builds a legacy PublisherRegistration from an API PublisherRegistration and the client config.
 * When the group is later changed on the legacy side, the API registration is kept in step.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.util.StringUtils;

public class AdaptorPublisherRegistration extends PublisherRegistration {


    private com.alipay.sofa.registry.client.api.registration.PublisherRegistration publisherRegistration;

    private RegistryClientConfig config;

    public AdaptorPublisherRegistration(String publisherName, String dataId, com.alipay.sofa.registry.client.api.registration.PublisherRegistration publisherRegistration, RegistryClientConfig config) {
        super(publisherName, dataId);
        this.publisherRegistration = publisherRegistration;
        this.config = config;
        // init runs after both fields are assigned, because it reads both of them.
        init();
    }

    private void init() {
        // With a null config nothing is copied, including the group.
        if (null == config) {
            return;
        }
        // A non-empty app name on the API registration takes precedence over the config's app
        // name.
        if (StringUtils.isNotEmpty(publisherRegistration.getAppName())) {
            super.setAppName(publisherRegistration.getAppName());
        } else {
            super.setAppName(config.getAppName());
        }
        super.setInstanceId(config.getInstanceId());
        // super.setGroup is called directly so that the group just read from the API registration
        // is not written straight back to it.
        super.setGroup(publisherRegistration.getGroup());
        super.setAccessKey(config.getAccessKey());
        super.setSecretKey(config.getSecretKey());
    }

    @Override
    public void setGroup(String group) {
        super.setGroup(group);
        // Mirrors the new group into the API registration so that both report the same value.
        publisherRegistration.setGroup(group);
    }
}
