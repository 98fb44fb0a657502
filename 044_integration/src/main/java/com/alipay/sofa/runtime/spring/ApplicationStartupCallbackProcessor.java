/*
 * After each bean is initialized, this post-processor wraps any ApplicationStartupCallback bean in
 * a Runnable and registers it with the runtime manager. When the runnables run is up to the
 * manager.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Calls ApplicationStartupCallback beans once the application has started.
 */
public class ApplicationStartupCallbackProcessor implements BeanPostProcessor {
    private final SofaRuntimeManager sofaRuntimeManager;

    public ApplicationStartupCallbackProcessor(SofaRuntimeManager sofaRuntimeManager) {
        this.sofaRuntimeManager = sofaRuntimeManager;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, String beanName)
                                                                                  throws BeansException {
        if (bean instanceof ApplicationStartupCallback) {
            // The Runnable captures the raw bean passed in, not any proxy a later processor may
            // return. Registration happens once per bean creation, so a bean created several times
            // registers several callbacks.
            sofaRuntimeManager.addApplicationStartupCallback(new Runnable() {
                @Override
                public void run() {
                    ((ApplicationStartupCallback) bean).onApplicationStartup();
                }
            });
        }
        return bean;
    }
}
