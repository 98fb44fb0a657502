/*
 * Registers beans with the runtime only after Spring has fully initialized them: each bean
 * implementing LazyActivateBean goes to the SofaRuntimeManager given at construction, and every
 * bean, matching or not, comes back as the same object.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers LazyActivateBeans with the runtime, which activates them once all applications are in.
 */
public class LazyActivateBeanPostProcessor implements BeanPostProcessor {
    private final SofaRuntimeManager sofaRuntimeManager;

    public LazyActivateBeanPostProcessor(SofaRuntimeManager sofaRuntimeManager) {
        this.sofaRuntimeManager = sofaRuntimeManager;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Using the after-initialization hook means the runtime only ever receives a bean whose
        // init callbacks have already run.
        if (bean instanceof LazyActivateBean) {
            sofaRuntimeManager.registerLazyActivateBean((LazyActivateBean) bean);
        }
        return bean;
    }
}
