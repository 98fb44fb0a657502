/*
 * Builds the registry of Spring XML bean definition parsers for an application. The service,
 * reference and distributed resource parsers come from shared getInstance calls, while the
 * publisher and subscriber parsers are new instances on each call.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.parser;

import com.alipay.msgbroker.integration.spring.PublisherDefinitionParser;
import com.alipay.msgbroker.integration.spring.SubscriberDefinitionParser;
import com.alipay.sofa.runtime.alipaycomp.drm.spring.DistributedResourceBeanDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistryCreator;
import com.alipay.sofa.runtime.spring.BeanDefinitionParserRegistryImpl;
import com.alipay.sofa.runtime.spring.parser.ReferenceDefinitionParser;
import com.alipay.sofa.runtime.spring.parser.ServiceDefinitionParser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

public class ModuleBeanDefinitionParserRegistryCreator implements BeanDefinitionParserRegistryCreator {

    @Override
    public BeanDefinitionParserRegistry createBeanDefinitionParserRegistry(String appName) {
        // A new list per call, so no two registries are built on the same list.
        List<BeanDefinitionParser> beanDefinitionParsers = new ArrayList<>();
        beanDefinitionParsers.add(ServiceDefinitionParser.getInstance());
        beanDefinitionParsers.add(ReferenceDefinitionParser.getInstance());
        beanDefinitionParsers.add(DistributedResourceBeanDefinitionParser.getInstance());
        beanDefinitionParsers.add(new PublisherDefinitionParser());
        beanDefinitionParsers.add(new SubscriberDefinitionParser());
        return new BeanDefinitionParserRegistryImpl(beanDefinitionParsers);
    }
}
