/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import org.springframework.beans.factory.xml.BeanDefinitionParser;

import java.util.List;

public interface PluginServiceManagerHook {
    List<BindingAdapter> createBindingAdapterManagers();

    List<SofaBeanFactoryPostProcessor> createSofaBeanFactoryPostProcessors();

    List<ReferencePostProcessor> createReferencePostProcessors();

    List<BindingConverter> createBindingConverters();

    List<BeanDefinitionParser> createBeanDefinitionParsers();
}
