/*
 * Keeps the runtime context and application context handed over at construction and exposes the
 * latter; since no post-processing method is overridden, the BeanPostProcessor interface defaults
 * decide what happens to each bean.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * Tied to one module context of an application; beans pass through unchanged.
 */
public class ServiceAnnotationBeanPostProcessor implements BeanPostProcessor {
    private final SofaRuntimeContext sofaRuntimeContext;
    private final ApplicationContext applicationContext;

    public ServiceAnnotationBeanPostProcessor(SofaRuntimeContext sofaRuntimeContext,
                                              ApplicationContext applicationContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.applicationContext = applicationContext;
    }

    /**
     * Gives back the same instance passed to the constructor; the final field never changes.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
