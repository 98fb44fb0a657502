package com.alipay.sofa.runtime.spi.spring;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * A bean that is handed its application's runtime context.
 */
public interface SofaRuntimeContextAware {
    void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext);
}
