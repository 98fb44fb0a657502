/*
 * Contract for supplying extra Spring bean post-processors for an application, given its runtime
 * context and model.
 */
package com.alipay.sofa.runtime.ce.integration.spring;

import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;

public interface BeanPostProcessorHook {

    /**
     * Implementations decide the list; nothing here constrains its order or emptiness.
     */
    List<BeanPostProcessor> getBeanPostProcessors(SofaRuntimeContext context,
                                                  ApplicationRuntimeModel application);

}
