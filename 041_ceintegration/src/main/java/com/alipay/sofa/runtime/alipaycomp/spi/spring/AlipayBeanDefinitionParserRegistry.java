package com.alipay.sofa.runtime.alipaycomp.spi.spring;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

import java.util.Set;

/**
 * The tag parsers of the legacy namespaces for one application.
 */
public interface AlipayBeanDefinitionParserRegistry {
    Set<BeanDefinitionParser> getBeanDefinitionParsers();
}
