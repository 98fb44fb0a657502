/*
 * Registers XML tag handlers discovered at runtime. init loads every
 * Slite2MiddlewareTagNameSupport provider through ServiceLoader and registers each one under its
 * supportTagName. Parsers become element parsers, decorators become attribute decorators, and
 * anything else is logged and skipped.
 */
package com.alipay.boot.middleware.config.spring.namespace.handler;

import com.alipay.boot.middleware.config.spring.namespace.spi.Slite2MiddlewareTagNameSupport;
import com.alipay.sofa.boot.log.InfraLoggerFactory;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.springframework.beans.factory.xml.BeanDefinitionDecorator;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class Slite2NamespaceHandler extends NamespaceHandlerSupport {

    private static final Logger logger = InfraLoggerFactory
                                           .getLogger(Slite2NamespaceHandler.class);

    @Override
    public void init() {
        ServiceLoader<Slite2MiddlewareTagNameSupport> serviceLoader = ServiceLoader
            .load(Slite2MiddlewareTagNameSupport.class);
        for (Slite2MiddlewareTagNameSupport tagNameSupport : serviceLoader) {
            this.registerTagParser(tagNameSupport);
        }
    }

    /**
     * The parser check comes first, so a provider that is both a parser and a decorator is
     * registered only as an element parser.
     */
    private void registerTagParser(Slite2MiddlewareTagNameSupport tagNameSupport) {
        if (tagNameSupport instanceof BeanDefinitionParser) {
            this.registerBeanDefinitionParser(tagNameSupport.supportTagName(),
                (BeanDefinitionParser) tagNameSupport);
        } else if (tagNameSupport instanceof BeanDefinitionDecorator) {
            this.registerBeanDefinitionDecoratorForAttribute(tagNameSupport.supportTagName(),
                (BeanDefinitionDecorator) tagNameSupport);
        } else {
            logger.error(tagNameSupport.getClass() + " tag name supported [" + tagNameSupport.supportTagName()
                    + "] parser are not instance of " + BeanDefinitionParser.class);
        }
    }
}
