/*
 * Contributes the service and reference XML bean definition parsers, each got from its class's
 * getInstance(), to a Guice set of BeanDefinitionParser named "sofa3".
 */
package com.alipay.sofa.runtime.alipaycomp.service;

import com.alipay.sofa.runtime.alipaycomp.service.spring.ReferenceAlipayDefinitionParser;
import com.alipay.sofa.runtime.alipaycomp.service.spring.ServiceAlipayDefinitionParser;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

public class ServiceModule extends SofaGuiceModule {

    @Override
    protected void configure() {
        // Multibinder merges bindings of the same type and name across modules, so other modules
        // can add parsers to this set and injecting it yields them all.
        Multibinder<BeanDefinitionParser> beanDefinitionParserMultibinder = Multibinder
                .newSetBinder(binder(), BeanDefinitionParser.class, Names.named("sofa3"));

        beanDefinitionParserMultibinder.addBinding().toInstance(ServiceAlipayDefinitionParser.getInstance());
        beanDefinitionParserMultibinder.addBinding().toInstance(ReferenceAlipayDefinitionParser.getInstance());

    }
}
