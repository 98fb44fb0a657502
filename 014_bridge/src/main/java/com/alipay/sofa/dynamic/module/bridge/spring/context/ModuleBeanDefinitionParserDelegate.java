package com.alipay.sofa.dynamic.module.bridge.spring.context;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;

/**
 * The module's own parser delegate, so module XML is parsed by classes of the module class loader.
 */
public class ModuleBeanDefinitionParserDelegate extends BeanDefinitionParserDelegate {

    public ModuleBeanDefinitionParserDelegate(XmlReaderContext readerContext) {
        super(readerContext);
    }
}
