package com.alipay.sofa.runtime.alipaycomp.spi.service;

/**
 * The legacy binding converters of one application, by element name.
 */
public interface AlipayBindingConverterFactory {
    AlipayBindingConverter getBindingConverterByTagName(String tagName);
}
