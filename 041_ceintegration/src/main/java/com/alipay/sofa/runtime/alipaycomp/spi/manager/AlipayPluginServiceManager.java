package com.alipay.sofa.runtime.alipaycomp.spi.manager;

import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverterFactory;
import com.alipay.sofa.runtime.alipaycomp.spi.spring.AlipayBeanDefinitionParserRegistry;

/**
 * The per-application services of the legacy tags: binding converters and tag parsers.
 */
public interface AlipayPluginServiceManager {
    AlipayBindingConverterFactory getAlipayBindingConverterFactory(String appName);

    AlipayBeanDefinitionParserRegistry getAlipayBeanDefinitionParserRegistry(String appName);
}
