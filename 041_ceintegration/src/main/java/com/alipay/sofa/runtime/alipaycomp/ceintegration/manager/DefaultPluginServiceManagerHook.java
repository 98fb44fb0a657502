/*
 * Supplies the plugin service manager hook's default contributions: no binding adapters, bean
 * factory post-processors, reference post-processors or binding converters, and three default bean
 * definition parsers.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration.manager;

import com.alipay.sofa.runtime.alipaycomp.drm.spring.DistributedResourceBeanDefinitionParser;
import com.alipay.sofa.runtime.ext.spring.ExtensionBeanDefinitionParser;
import com.alipay.sofa.runtime.ext.spring.ExtensionPointBeanDefinitionParser;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManagerHook;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

@Singleton
public class DefaultPluginServiceManagerHook implements PluginServiceManagerHook {
    @Override
    public List<BindingAdapter> createBindingAdapterManagers() {
        // Collections.emptyList is immutable, so a caller that tries to add to this result gets
        // UnsupportedOperationException; the same holds for the other empty results.
        return Collections.emptyList();
    }

    @Override
    public List<SofaBeanFactoryPostProcessor> createSofaBeanFactoryPostProcessors() {
        return Collections.emptyList();
    }

    @Override
    public List<ReferencePostProcessor> createReferencePostProcessors() {
        return Collections.emptyList();
    }

    @Override
    public List<BindingConverter> createBindingConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<BeanDefinitionParser> createBeanDefinitionParsers() {
        // A new ArrayList is built on every call, so callers may modify it; the parser objects
        // inside are shared singletons from getInstance, the same ones the Alipay registry adds.
        List<BeanDefinitionParser> beanDefinitionParsers = new ArrayList<>();
        // default drm(distributed resource)/extension/extension-point BeanDefinitionParser
        beanDefinitionParsers.add(DistributedResourceBeanDefinitionParser.getInstance());
        beanDefinitionParsers.add(ExtensionBeanDefinitionParser.getInstance());
        beanDefinitionParsers.add(ExtensionPointBeanDefinitionParser.getInstance());
        return beanDefinitionParsers;
    }
}
