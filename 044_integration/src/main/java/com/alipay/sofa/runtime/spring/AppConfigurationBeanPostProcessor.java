/*
 * Before each bean's init callbacks, this post-processor passes the one configuration given at
 * construction to every bean implementing AppConfigurationAware. Other beans are returned
 * untouched.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands AppConfigurationAware beans the application's configuration.
 */
public class AppConfigurationBeanPostProcessor implements BeanPostProcessor {
    private final AppConfiguration appConfiguration;

    public AppConfigurationBeanPostProcessor(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The same configuration instance goes to every aware bean handled by this processor.
        if (bean instanceof AppConfigurationAware) {
            ((AppConfigurationAware) bean).setAppConfiguration(appConfiguration);
        }
        return bean;
    }
}
