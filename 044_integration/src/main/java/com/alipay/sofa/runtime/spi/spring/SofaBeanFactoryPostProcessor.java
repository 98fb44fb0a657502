package com.alipay.sofa.runtime.spi.spring;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;

/**
 * A bean factory post-processor a plug-in adds to every module context of an application.
 */
public interface SofaBeanFactoryPostProcessor extends BeanFactoryPostProcessor {
}
