/* Stand-in for the registry client. */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.RegistryType;
import com.alipay.sofa.registry.client.api.registration.ConfiguratorRegistration;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;

public interface RegistryClient {

    Publisher register(PublisherRegistration registration, String... data);

    Subscriber register(SubscriberRegistration registration);

    Configurator register(ConfiguratorRegistration registration);

    int unregister(String dataId, String group, RegistryType registryType);
}
