package com.alipay.sofa.rest.spring;

/**
 * A REST resource served from a Spring bean.
 */
public interface SpringResourceFactory {

    String getBeanName();

    Class<?> getScannableClass();
}
