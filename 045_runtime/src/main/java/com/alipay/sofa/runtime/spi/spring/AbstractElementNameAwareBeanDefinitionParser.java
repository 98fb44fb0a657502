package com.alipay.sofa.runtime.spi.spring;

import com.alipay.sofa.boot.spring.namespace.spi.SofaBootTagNameSupport;

import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;

/**
 * abstract class support for declare element name in implementation.
 *
 */
public abstract class AbstractElementNameAwareBeanDefinitionParser extends
                                                                  AbstractSingleBeanDefinitionParser
                                                                                                   implements
                                                                                                   SofaBootTagNameSupport {
}
