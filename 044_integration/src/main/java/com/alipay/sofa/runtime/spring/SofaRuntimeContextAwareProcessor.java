/*
 * Before each bean's init callbacks run, gives any SofaRuntimeContextAware bean the single runtime
 * context fixed at construction.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands SofaRuntimeContextAware beans the application's runtime context.
 */
public class SofaRuntimeContextAwareProcessor implements BeanPostProcessor {
    private final SofaRuntimeContext sofaRuntimeContext;

    public SofaRuntimeContextAwareProcessor(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    /**
     * The before-initialization hook means the context is already set when the bean's own init
     * method runs; the bean is returned as is, never wrapped.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof SofaRuntimeContextAware) {
            ((SofaRuntimeContextAware) bean).setSofaRuntimeContext(sofaRuntimeContext);
        }
        return bean;
    }
}
