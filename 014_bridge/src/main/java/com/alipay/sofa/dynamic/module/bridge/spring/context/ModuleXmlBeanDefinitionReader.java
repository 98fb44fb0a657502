package com.alipay.sofa.dynamic.module.bridge.spring.context;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * @Description spring xml解析
 */
public class ModuleXmlBeanDefinitionReader extends XmlBeanDefinitionReader {

    /**
     * @param registry – the BeanFactory to load bean definitions into, in the form of a BeanDefinitionRegistry
     */
    public ModuleXmlBeanDefinitionReader(BeanDefinitionRegistry registry) {
        super(registry);
    }

    // 对spring进行隔离，使用了自己的DocumentReader
    protected BeanDefinitionDocumentReader createBeanDefinitionDocumentReader() {
        // Spring calls this for each document loaded, so every XML read by this reader goes
        // through ModuleBeanDefinitionDocumentReader.
        return new ModuleBeanDefinitionDocumentReader();
    }
}
