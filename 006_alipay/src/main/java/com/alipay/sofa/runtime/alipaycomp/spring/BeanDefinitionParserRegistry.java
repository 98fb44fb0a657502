package com.alipay.sofa.runtime.alipaycomp.spring;

import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * Registry for all BeanDefinitionParser, and it is managed by guice.
 *
 */
public interface BeanDefinitionParserRegistry {

    /**
     * get BeanDefinitonParsers
     *
     * @return Set
     */
    Set<BeanDefinitionParser> getBeanDefinitionParsers();
}
