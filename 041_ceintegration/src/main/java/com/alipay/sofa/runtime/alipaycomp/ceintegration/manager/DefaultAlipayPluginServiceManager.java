/*
 * Gives each application its own binding converter factory and bean definition parser registry,
 * built on first request and cached by application name. Both public getters follow one pattern:
 * look in the app's cache map, and on a miss build a new object from the app's OSGi services,
 * store it with putIfAbsent and read the map again. The registry combines parser markers found as
 * OSGi services with fixed default service, reference, distributed resource, extension and
 * extension-point parsers.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration.manager;

import com.alipay.sofa.runtime.alipaycomp.binding.AlipayBindingConverterFactoryImpl;
import com.alipay.sofa.runtime.alipaycomp.drm.spring.DistributedResourceBeanDefinitionParser;
import com.alipay.sofa.runtime.alipaycomp.service.spring.ReferenceAlipayDefinitionParser;
import com.alipay.sofa.runtime.alipaycomp.service.spring.ServiceAlipayDefinitionParser;
import com.alipay.sofa.runtime.alipaycomp.spi.manager.AlipayPluginServiceManager;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverterFactory;
import com.alipay.sofa.runtime.alipaycomp.spi.spring.AlipayBeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.alipaycomp.spi.spring.Sofa3BeanDefinitionParserMarker;
import com.alipay.sofa.runtime.alipaycomp.spring.AlipayBeanDefinitionParserRegistryImpl;
import com.alipay.sofa.runtime.ce.integration.manager.DefaultPluginServiceManager;
import com.alipay.sofa.runtime.ext.spring.ExtensionBeanDefinitionParser;
import com.alipay.sofa.runtime.ext.spring.ExtensionPointBeanDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.AbstractElementNameAwareBeanDefinitionParser;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * Default Alipay Plugin Service Manager
 *
 */
@Singleton
public class DefaultAlipayPluginServiceManager extends DefaultPluginServiceManager implements
                                                                                  AlipayPluginServiceManager {
    /**
     * One converter factory per application name; entries are added lazily by the getter and
     * nothing in this class removes them. ConcurrentHashMap rejects a null key, so a null app name
     * fails with NullPointerException.
     */
    private ConcurrentMap<String, AlipayBindingConverterFactory>       alipayBindingConverterFactorys       = new ConcurrentHashMap<>();

    /**
     * One parser registry per application name, filled and kept the same way as the converter
     * factory map.
     */
    private ConcurrentMap<String, AlipayBeanDefinitionParserRegistry> alipayBeanDefinitionParserRegistrys = new ConcurrentHashMap<>();

    @Override
    public AlipayBindingConverterFactory getAlipayBindingConverterFactory(String appName) {
        AlipayBindingConverterFactory alipayBindingConverterFactory = alipayBindingConverterFactorys
            .get(appName);
        if (alipayBindingConverterFactory == null) {
            // The new factory is built before putIfAbsent runs, so two threads missing at once may
            // both build one; only the first stored instance is kept and the other is dropped.
            alipayBindingConverterFactorys.putIfAbsent(appName,
                createAlipayBindingConverterFactory(appName));
            // Reading the map back instead of using the created object makes every caller return
            // the instance that won the race.
            alipayBindingConverterFactory = alipayBindingConverterFactorys.get(appName);
        }
        return alipayBindingConverterFactory;
    }

    @Override
    public AlipayBeanDefinitionParserRegistry getAlipayBeanDefinitionParserRegistry(String appName) {
        AlipayBeanDefinitionParserRegistry alipayBeanDefinitionParserRegistry = alipayBeanDefinitionParserRegistrys
            .get(appName);
        if (alipayBeanDefinitionParserRegistry == null) {
            // Same race handling as the converter factory: the registry is built eagerly, and if
            // another thread stored one first, that one is returned.
            alipayBeanDefinitionParserRegistrys.putIfAbsent(appName,
                createAlipayBeanDefinitionParserRegistry(appName));
            alipayBeanDefinitionParserRegistry = alipayBeanDefinitionParserRegistrys.get(appName);
        }
        return alipayBeanDefinitionParserRegistry;
    }

    /**
     * Create AlipayBindingConverterFactory for the given app
     */
    private AlipayBindingConverterFactory createAlipayBindingConverterFactory(String appName) {
        // The factory is given the AlipayBindingConverter services looked up for this app through
        // the inherited getOsgiServices.
        return new AlipayBindingConverterFactoryImpl(getOsgiServices(appName,
            AlipayBindingConverter.class));
    }

    /**
     * Create AlipayBeanDefinitionParserRegistry for the given app
     */
    private AlipayBeanDefinitionParserRegistry createAlipayBeanDefinitionParserRegistry(String appName) {
        List<BeanDefinitionParser> beanDefinitionParsers = new ArrayList<>();
        List<Sofa3BeanDefinitionParserMarker> sofa3BeanDefinitionParserMarkers = getOsgiServices(appName, Sofa3BeanDefinitionParserMarker.class);
        for (Sofa3BeanDefinitionParserMarker beanDefinitionParser : sofa3BeanDefinitionParserMarkers) {
            // Only markers that are also AbstractElementNameAwareBeanDefinitionParser instances
            // are kept; any other marker service is skipped without notice.
            if (beanDefinitionParser != null
                && beanDefinitionParser instanceof AbstractElementNameAwareBeanDefinitionParser) {
                beanDefinitionParsers
                    .add((AbstractElementNameAwareBeanDefinitionParser) beanDefinitionParser);
            }
        }
        // default service, reference and drm(distributed resource) BeanDefinitionParser
        beanDefinitionParsers.add(ServiceAlipayDefinitionParser.getInstance());
        beanDefinitionParsers.add(ReferenceAlipayDefinitionParser.getInstance());
        beanDefinitionParsers.add(DistributedResourceBeanDefinitionParser.getInstance());
        // Extension and extension-point parsers are appended too, so plugin parsers always come
        // before the five shared default singletons in the list handed to the registry.
        beanDefinitionParsers.add(ExtensionBeanDefinitionParser.getInstance());
        beanDefinitionParsers.add(ExtensionPointBeanDefinitionParser.getInstance());
        return new AlipayBeanDefinitionParserRegistryImpl(beanDefinitionParsers);
    }
}
