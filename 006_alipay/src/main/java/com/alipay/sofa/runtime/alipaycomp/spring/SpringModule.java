/*
 * Binds the registry interface to its singleton implementation, so injector lookups such as the
 * namespace handler's get that instance.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.utils.SofaGuiceModule;

/**
 * guice module of spring component.
 *
 */
public class SpringModule extends SofaGuiceModule {
    @Override
    protected void configure() {
        bind(BeanDefinitionParserRegistry.class).to(BeanDefinitionParserRegistryImpl.class);
    }
}
