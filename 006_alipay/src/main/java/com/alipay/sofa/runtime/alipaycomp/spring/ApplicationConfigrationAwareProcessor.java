/*
 * Bean post-processor that hands one shared Configration, built from a copy of the given string
 * map, to every bean implementing ApplicationConfigrationAware. It does this before the bean's
 * init callbacks run, so they can already read it.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.common.conf.Configration;
import com.alipay.sofa.common.conf.ConfigrationImpl;
import com.alipay.sofa.service.api.client.ApplicationConfigrationAware;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class ApplicationConfigrationAwareProcessor implements BeanPostProcessor {

    private Configration configration;

    public ApplicationConfigrationAwareProcessor(Map<String, String> configration) {
        // Because of the copy, later changes to the caller's map do not reach the Configration. A
        // null map fails here with a NullPointerException.
        Map<String, String> copy = new HashMap<String, String>();
        copy.putAll(configration);
        this.configration = new ConfigrationImpl(copy);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof ApplicationConfigrationAware) {
            ((ApplicationConfigrationAware) bean).setConfigration(configration);
        }
        return bean;
    }
}
