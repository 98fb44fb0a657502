/*
 * Makes Spring parse each module XML document with a ModuleBeanDefinitionParserDelegate in place
 * of the default delegate.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.context;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

/**
 * @Description xml解析
 */
class ModuleBeanDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader {
    // 对spring进行隔离，使用了自己的摸板解析
    protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext,
                                                          Element root, BeanDefinitionParserDelegate parentDelegate) {
        ModuleBeanDefinitionParserDelegate delegate = new ModuleBeanDefinitionParserDelegate(readerContext);
        // initDefaults reads the root's default-* attributes, inheriting unset ones from the
        // parent delegate for nested beans elements.
        delegate.initDefaults(root, parentDelegate);
        return delegate;
    }
}
