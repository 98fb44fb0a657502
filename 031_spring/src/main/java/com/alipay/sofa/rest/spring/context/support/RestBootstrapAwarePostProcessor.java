package com.alipay.sofa.rest.spring.context.support;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.google.inject.Inject;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands the Guice-provided RestBootstrap to every RestBootstrapAware bean. Other beans pass
 * through unchanged.
 */
public class RestBootstrapAwarePostProcessor implements BeanPostProcessor {

    private RestBootstrap bootstrap;

    @Inject
    public RestBootstrapAwarePostProcessor(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * Runs before the bean's init methods, so aware beans already hold the bootstrap during their
     * own initialization.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        if (bean != null) {
            if (bean instanceof RestBootstrapAware) {
                ((RestBootstrapAware) bean).setBootstrap(bootstrap);
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }
}
