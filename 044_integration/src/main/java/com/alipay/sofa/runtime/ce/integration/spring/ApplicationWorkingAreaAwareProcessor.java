/*
 * Before each bean's init callbacks, this post-processor looks up a public
 * setApplicationWorkingArea(String) method on the bean's class by reflection. If the method
 * exists, it is called with the directory given at construction. Every bean is returned unchanged.
 */
package com.alipay.sofa.runtime.ce.integration.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import java.lang.reflect.Method;

/**
 * Hands beans with a setApplicationWorkingArea(String) method the application's directory.
 */
public class ApplicationWorkingAreaAwareProcessor implements BeanPostProcessor {
    private final String workingArea;

    public ApplicationWorkingAreaAwareProcessor(String workingArea) {
        this.workingArea = workingArea;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        try {
            // getMethod finds only public methods, inherited ones included; beans without such a
            // method pass through.
            Method method = bean.getClass().getMethod("setApplicationWorkingArea", String.class);
            method.invoke(bean, workingArea);
        } catch (NoSuchMethodException e) {
            // not a working-area aware bean
        } catch (Exception e) {
            // Access errors and exceptions thrown by the setter fail the bean's creation, with the
            // bean name in the message.
            throw new IllegalStateException("set working area of " + beanName, e);
        }
        return bean;
    }
}
