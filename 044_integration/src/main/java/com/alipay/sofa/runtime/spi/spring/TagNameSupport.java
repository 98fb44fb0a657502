package com.alipay.sofa.runtime.spi.spring;

/**
 * A bean definition parser that names the XML element it parses.
 */
public interface TagNameSupport {
    String supportTagName();
}
