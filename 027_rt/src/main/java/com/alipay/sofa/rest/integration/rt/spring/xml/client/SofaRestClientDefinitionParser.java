/*
 * Parses the rest-client XML element into a bean definition for SofaRestClientConfigurer.
 * Attribute handling is delegated to RestClientDefinitionParser.doRealParse. The bean id is fixed,
 * so every rest-client element resolves to the same id whatever its attributes.
 */
package com.alipay.sofa.rest.integration.rt.spring.xml.client;

import com.alipay.sofa.rest.spring.config.resolve.RestClientDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.AbstractElementNameAwareBeanDefinitionParser;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SofaRestClientDefinitionParser extends AbstractElementNameAwareBeanDefinitionParser {

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder beanDefinitionBuilder) {
        RestClientDefinitionParser.doRealParse(element, beanDefinitionBuilder);
    }

    @Override
    protected String resolveId(Element element, AbstractBeanDefinition abstractBeanDefinition,
                               ParserContext parserContext) throws BeanDefinitionStoreException {
        // A constant id means a second rest-client element in the same registry targets the same
        // bean name. Duplicates across contexts are caught by the configurer's static counter
        // instead.
        return "rest-client";
    }

    @Override
    protected Class getBeanClass(Element element) {
        // Binds the parsed definition to the runtime-aware subclass, so registering the component
        // happens alongside the inherited configuration.
        return SofaRestClientConfigurer.class;
    }

    @Override
    public String supportTagName() {
        return "rest-client";
    }
}
