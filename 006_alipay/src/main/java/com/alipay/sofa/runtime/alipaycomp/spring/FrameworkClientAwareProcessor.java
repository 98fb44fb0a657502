/*
 * Bean post-processor that injects one shared framework Client into each bean implementing
 * FrameworkClientAware. It does so before initialization, so the bean's init callbacks can use the
 * client, and every bean is returned as is.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.service.api.client.Client;
import com.alipay.sofa.service.api.client.FrameworkClientAware;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class FrameworkClientAwareProcessor implements BeanPostProcessor {

    private Client client;

    public FrameworkClientAwareProcessor(Client client) {
        this.client = client;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {

        // Every aware bean receives the same Client instance given to the constructor, null
        // included if null was passed.
        if (bean instanceof FrameworkClientAware) {
            ((FrameworkClientAware) bean).setFrameworkClient(client);

        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }
}
