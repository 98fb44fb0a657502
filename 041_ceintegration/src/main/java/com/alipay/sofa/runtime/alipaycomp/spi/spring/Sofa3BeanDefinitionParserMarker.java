package com.alipay.sofa.runtime.alipaycomp.spi.spring;

/**
 * Marks a tag parser a plug-in publishes for the legacy namespaces.
 */
public interface Sofa3BeanDefinitionParserMarker {
}
