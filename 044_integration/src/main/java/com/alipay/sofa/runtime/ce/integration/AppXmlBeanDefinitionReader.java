/*
 * Makes Spring's XML bean definition loading parse every document through
 * AppBeanDefinitionDocumentReader.
 */
package com.alipay.sofa.runtime.ce.integration;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

public class AppXmlBeanDefinitionReader extends XmlBeanDefinitionReader {

    public AppXmlBeanDefinitionReader(BeanDefinitionRegistry registry) {
        super(registry);
    }

    @Override
    protected BeanDefinitionDocumentReader createBeanDefinitionDocumentReader() {
        // Spring asks for a reader per registered document, so each document gets its own
        // instance.
        return new AppBeanDefinitionDocumentReader();
    }
}
