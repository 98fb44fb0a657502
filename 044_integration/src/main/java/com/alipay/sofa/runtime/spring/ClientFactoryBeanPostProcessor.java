package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Keeps the application's client factory for the beans of a module context.
 */
public class ClientFactoryBeanPostProcessor implements BeanPostProcessor {
    private final ClientFactory clientFactory;

    public ClientFactoryBeanPostProcessor(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }
}
