/*
 * When Spring initializes this namespace handler, it fetches the parser registry from the static
 * SofaFrameworkHolder injector and registers each parser under the tag name that parser reports.
 * The injector must be ready before Spring calls init.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;

import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * SofaNamespaceHandler of sofa component.
 *
 */
public class SofaNamespaceHandler extends NamespaceHandlerSupport {
    @Override
    public void init() {
        BeanDefinitionParserRegistry beanDefinitionParserRegistry = SofaFrameworkHolder.injector
            .getInstance(BeanDefinitionParserRegistry.class);
        Set<BeanDefinitionParser> beanDefinitionParsers = beanDefinitionParserRegistry
            .getBeanDefinitionParsers();
        // With a null result the handler registers nothing and no tag of this namespace can be
        // parsed.
        if (beanDefinitionParsers == null) {
            return;
        }

        for (BeanDefinitionParser beanDefinitionParser : beanDefinitionParsers) {
            // Parsers that do not implement TagNameSupport report no tag name, so they are skipped
            // without notice.
            if (!(beanDefinitionParser instanceof TagNameSupport)) {
                continue;
            }
            String tagName = ((TagNameSupport) beanDefinitionParser).supportTagName();
            // If two parsers report the same tag name, the later registration replaces the earlier
            // one, and the set's iteration order decides which one stays.
            registerBeanDefinitionParser(tagName, beanDefinitionParser);
        }
    }
}
