/*
 * Hooks into the before-initialization step so that an ApplicationNameAware bean has its name
 * before its own init callbacks, such as afterPropertiesSet, can read it. Other beans, and the
 * after-initialization step, pass through unchanged.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.cloudengine.kernel.spi.work.ApplicationNameAware;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Passes the application name to beans implementing {@link ApplicationNameAware}.
 */
public class ApplicationNameAwareProcessor implements BeanPostProcessor {

    private String appName;

    /** 
     * @param appName name handed to {@link ApplicationNameAware} beans
     */
    public ApplicationNameAwareProcessor(String appName) {
        // Every aware bean this processor sees receives this same name, with no check for null.
        this.appName = appName;
    }

    /** 
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        // Beans that do not implement the interface are returned untouched, and the original bean,
        // never a wrapper, is what goes back to the container.
        if (bean instanceof ApplicationNameAware) {
            ((ApplicationNameAware) bean).setAppName(appName);
        }
        return bean;
    }

    /** 
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object, java.lang.String)
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

}
