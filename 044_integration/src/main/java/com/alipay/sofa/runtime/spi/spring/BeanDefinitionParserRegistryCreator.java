package com.alipay.sofa.runtime.spi.spring;

/**
 * Hands the parser registry of one application to the runtime.
 */
public interface BeanDefinitionParserRegistryCreator {
    BeanDefinitionParserRegistry createBeanDefinitionParserRegistry(String appName);
}
