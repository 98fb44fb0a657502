/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;

public interface PluginServiceManager {
    BindingAdapterManager getBindingAdapterManager(String appName);

    SofaBeanFactoryPostProcessorManager getSofaBeanFactoryPostProcessorManager(String appName);

    ReferencePostProcessorManager getReferencePostProcessorManager(String appName);

    BindingConverterFactory getBindingConverterFactory(String appName);

    BeanDefinitionParserRegistry getBeanDefinitionParserRegistry(String appName);

    ServiceProxyFinderManager getServiceProxyFinderManager(String appName);
}
