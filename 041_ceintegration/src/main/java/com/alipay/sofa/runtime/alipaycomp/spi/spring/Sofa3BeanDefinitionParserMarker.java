package com.alipay.sofa.runtime.alipaycomp.spi.spring;

public interface Sofa3BeanDefinitionParserMarker {
}
