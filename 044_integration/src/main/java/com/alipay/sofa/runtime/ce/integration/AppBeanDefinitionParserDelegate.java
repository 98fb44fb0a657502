package com.alipay.sofa.runtime.ce.integration;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;

/**
 * The parser delegate of a module's XML files.
 */
public class AppBeanDefinitionParserDelegate extends BeanDefinitionParserDelegate {
    public AppBeanDefinitionParserDelegate(XmlReaderContext readerContext) {
        super(readerContext);
    }
}
