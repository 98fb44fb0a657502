/*
 * After each bean is initialized, this post-processor registers it under the application name
 * given at construction with HealthCheckCallbackManager. It does so once for each of the four
 * callback interfaces the bean implements. The four checks are independent, so a bean implementing
 * two interfaces is registered twice, once under each kind.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.health.HealthCheckCallbackManager;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers the health-check callbacks among the beans for the startup health check.
 */
public class HealthCheckCallbackBeanPostProcessor implements BeanPostProcessor {
    private final String appName;

    public HealthCheckCallbackBeanPostProcessor(String appName) {
        this.appName = appName;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The raw bean is registered, not any proxy a later processor returns, and registration
        // repeats each time the bean is created.
        if (bean instanceof HealthCheckCallback) {
            HealthCheckCallbackManager.addHealthCallback(appName, (HealthCheckCallback) bean);
        }
        if (bean instanceof EagerActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager.addEagerActivateComponentHealthCheckCallback(appName,
                (EagerActivateComponentHealthCheckCallback) bean);
        }
        if (bean instanceof LazyActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager.addLazyActivateComponentHealthCheckCallback(appName,
                (LazyActivateComponentHealthCheckCallback) bean);
        }
        if (bean instanceof AfterHealthCheckCallback) {
            HealthCheckCallbackManager.addAfterHealthCheckCallback(appName,
                (AfterHealthCheckCallback) bean);
        }
        // The bean is returned unchanged whether or not it was registered.
        return bean;
    }
}
