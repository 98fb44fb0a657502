/*
 * Parses the rest-server XML element into a bean definition for SofaRestServerConfigurer.
 * Attribute handling is delegated to RestServerDefinitionParser.doRealParse. The bean id is fixed,
 * so every rest-server element resolves to the same id whatever its attributes. The Guice module
 * also binds this parser.
 */
package com.alipay.sofa.rest.integration.rt.spring.xml.server;

import com.alipay.sofa.rest.spring.config.resolve.RestServerDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.AbstractElementNameAwareBeanDefinitionParser;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SofaRestServerDefinitionParser extends AbstractElementNameAwareBeanDefinitionParser {

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder beanDefinitionBuilder) {
        RestServerDefinitionParser.doRealParse(element, beanDefinitionBuilder);
    }

    @Override
    protected String resolveId(Element element, AbstractBeanDefinition abstractBeanDefinition,
                               ParserContext parserContext) throws BeanDefinitionStoreException {
        // A constant id means a second rest-server element in the same registry targets the same
        // bean name. Duplicates across contexts are caught by the configurer's static counter
        // instead.
        return "rest-server";
    }

    @Override
    protected Class getBeanClass(Element element) {
        // Binds the parsed definition to the runtime-aware subclass, so registering the component
        // happens alongside the inherited configuration.
        return SofaRestServerConfigurer.class;
    }

    @Override
    public String supportTagName() {
        return "rest-server";
    }
}
