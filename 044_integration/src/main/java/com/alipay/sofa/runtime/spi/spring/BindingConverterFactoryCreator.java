package com.alipay.sofa.runtime.spi.spring;

import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;

/**
 * Hands the binding converter factory of one application to the runtime.
 */
public interface BindingConverterFactoryCreator {
    BindingConverterFactory createBindingConverter(String appName);
}
