package com.alipay.sofa.runtime.spi.spring;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

import java.util.Set;

/**
 * The bean definition parsers an application's namespace handler registers.
 */
public interface BeanDefinitionParserRegistry {
    Set<BeanDefinitionParser> getBeanDefinitionParsers();
}
