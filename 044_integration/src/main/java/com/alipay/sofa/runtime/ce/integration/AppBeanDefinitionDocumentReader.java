/*
 * Makes Spring's XML document reading use an AppBeanDefinitionParserDelegate instead of the stock
 * parser delegate.
 */
package com.alipay.sofa.runtime.ce.integration;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

public class AppBeanDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader {

    @Override
    protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext, Element root, BeanDefinitionParserDelegate parentDelegate) {

        AppBeanDefinitionParserDelegate delegate = new AppBeanDefinitionParserDelegate(readerContext);
        // Copies the root element's defaults and those inherited from parentDelegate, as Spring's
        // stock delegate does.
        delegate.initDefaults(root, parentDelegate);
        return delegate;
    }
}
