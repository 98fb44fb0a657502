package com.alipay.sofa.runtime.alipaycomp.spring;

/**
 * 用于增量SOFA3 jar包，特别处理一些bean解析的处理
 * 
 */
public interface Sofa3BeanDefinitionParser {

}
