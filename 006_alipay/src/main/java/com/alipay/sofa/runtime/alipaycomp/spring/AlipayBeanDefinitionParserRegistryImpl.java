/*
 * Holds the bean definition parsers passed in at construction and exposes them through the
 * registry interface. The list is copied into a hash set, so parsers that are equal collapse into
 * one and list order is lost.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.alipaycomp.spi.spring.AlipayBeanDefinitionParserRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

public class AlipayBeanDefinitionParserRegistryImpl implements AlipayBeanDefinitionParserRegistry {

    private Set<BeanDefinitionParser> beanDefinitionParsers = new HashSet<BeanDefinitionParser>();

    public AlipayBeanDefinitionParserRegistryImpl(List<BeanDefinitionParser> beanDefinitionParserList) {
        beanDefinitionParsers.addAll(beanDefinitionParserList);
    }

    @Override
    public Set<BeanDefinitionParser> getBeanDefinitionParsers() {
        // Returns the live internal set, so changes a caller makes are seen by every later caller.
        return beanDefinitionParsers;
    }

}
