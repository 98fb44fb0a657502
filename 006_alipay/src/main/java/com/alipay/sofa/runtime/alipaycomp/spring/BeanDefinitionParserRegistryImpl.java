/*
 * Gathers the BeanDefinitionParsers that Guice injects under the name "sofa3", from a Set binding
 * and optionally a List binding, into one set that it returns as the registry contents.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * default implements of BeanDefinitionParserRegistry.
 *
 */
@Singleton
public class BeanDefinitionParserRegistryImpl implements BeanDefinitionParserRegistry {

    /**
     * A HashSet merges both sources, so a parser found in both the set and the list is kept only
     * once, by its equals.
     */
    private Set<BeanDefinitionParser> beanDefinitionParsers = new HashSet<>();

    @Override
    public Set<BeanDefinitionParser> getBeanDefinitionParsers() {
        // Returns the live field, not a copy, so callers share later additions.
        return this.beanDefinitionParsers;
    }

    /**
     * This injection is required, so Guice cannot build the registry without a "sofa3" Set
     * binding.
     */
    @Inject
    public void setBeanDefinitionParsers(@Named("sofa3")
                                         Set<BeanDefinitionParser> beanDefinitionParsers) {
        this.beanDefinitionParsers.addAll(beanDefinitionParsers);
    }

    /**
     * Guice skips this call when no "sofa3" List binding exists, leaving only the set's parsers.
     */
    @Inject(optional = true)
    public void setBeanDefinitionParsersFromList(@Named("sofa3")
                                                 List<BeanDefinitionParser> beanDefinitionParserList) {
        this.beanDefinitionParsers.addAll(beanDefinitionParserList);
    }

}
