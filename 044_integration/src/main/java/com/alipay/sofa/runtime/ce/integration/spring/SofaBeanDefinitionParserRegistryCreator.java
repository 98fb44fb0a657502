/*
 * Hands out a BeanDefinitionParserRegistry for an application name by asking the
 * PluginServiceManager held in the framework's static injector.
 */
package com.alipay.sofa.runtime.ce.integration.spring;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistryCreator;

public class SofaBeanDefinitionParserRegistryCreator implements BeanDefinitionParserRegistryCreator {

    @Override
    public BeanDefinitionParserRegistry createBeanDefinitionParserRegistry(String appName) {
        // The manager is looked up on each call rather than cached here; the registry itself comes
        // from the manager, per application name.
        PluginServiceManager pluginServiceManager = SofaFrameworkHolder.injector
                .getInstance(PluginServiceManager.class);
        return pluginServiceManager.getBeanDefinitionParserRegistry(appName);
    }

}
