/*
 * Copies the given list once, at construction, into an insertion-ordered set. Duplicates by equals
 * are dropped and the first position is kept; later changes to the list do not reach the set.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The tag parsers of one application.
 */
public class BeanDefinitionParserRegistryImpl implements BeanDefinitionParserRegistry {
    private final Set<BeanDefinitionParser> beanDefinitionParsers;

    public BeanDefinitionParserRegistryImpl(List<BeanDefinitionParser> beanDefinitionParsers) {
        this.beanDefinitionParsers = new LinkedHashSet<BeanDefinitionParser>(beanDefinitionParsers);
    }

    @Override
    public Set<BeanDefinitionParser> getBeanDefinitionParsers() {
        // Returns the field itself, so changes made by callers affect this registry.
        return beanDefinitionParsers;
    }
}
