/*
 * Handles an async-init attribute by moving the bean's init method name into a definition
 * attribute under ASYNC_INIT_METHOD_NAME, so Spring does not call that method during normal
 * initialization and other code can read the name from there.
 */
package com.alipay.sofa.runtime.spring.parser;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionDecorator;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * {@code async-init="true"} on a bean: its init method is taken off the normal start and run on a
 * background thread after the bean is built.
 */
public class AsyncInitBeanDefinitionDecorator implements BeanDefinitionDecorator {
    public static final String ASYNC_INIT_METHOD_NAME = "async-init-method";

    private String             appName;

    public AsyncInitBeanDefinitionDecorator() {
    }

    public AsyncInitBeanDefinitionDecorator(String appName) {
        this.appName = appName;
    }

    public String supportTagName() {
        return "async-init";
    }

    @Override
    public BeanDefinitionHolder decorate(Node node, BeanDefinitionHolder definition,
                                         ParserContext parserContext) {
        // Acts only for an attribute whose value is "true" in any letter case, e.g. "TRUE"; "yes"
        // or an element node leaves the definition unchanged.
        if (node instanceof Attr && "true".equalsIgnoreCase(((Attr) node).getValue())
            && definition.getBeanDefinition() instanceof AbstractBeanDefinition) {
            AbstractBeanDefinition bd = (AbstractBeanDefinition) definition.getBeanDefinition();
            // Without an init method there is nothing to move; otherwise the name is stored before
            // it is cleared, so it is not lost.
            if (bd.getInitMethodName() != null) {
                bd.setAttribute(ASYNC_INIT_METHOD_NAME, bd.getInitMethodName());
                bd.setInitMethodName(null);
            }
        }
        return definition;
    }
}
