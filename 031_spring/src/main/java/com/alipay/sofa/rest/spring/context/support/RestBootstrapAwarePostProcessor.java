package com.alipay.sofa.rest.spring.context.support;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.spring.RestComponentsRegistry;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.alipay.sofa.rest.spring.service.SpringBeanFactoryResourceFactory;
import com.google.inject.Inject;

import javax.ws.rs.Path;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands the Guice-provided RestBootstrap to every RestBootstrapAware bean, and registers each bean
 * whose class carries @Path as a resource served from the bean factory. Other beans pass through
 * unchanged.
 */
public class RestBootstrapAwarePostProcessor implements BeanPostProcessor, BeanFactoryAware {

    private RestBootstrap bootstrap;

    private RestComponentsRegistry restComponentsRegistry;

    private BeanFactory   beanFactory;

    @Inject
    public RestBootstrapAwarePostProcessor(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Inject
    public void setRestComponentsRegistry(RestComponentsRegistry restComponentsRegistry) {
        this.restComponentsRegistry = restComponentsRegistry;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    /**
     * Runs before the bean's init methods, so aware beans already hold the bootstrap during their
     * own initialization.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        if (bean != null) {
            if (bean instanceof RestBootstrapAware) {
                ((RestBootstrapAware) bean).setBootstrap(bootstrap);
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        if (bean != null && bean.getClass().isAnnotationPresent(Path.class)) {
            restComponentsRegistry.register(new SpringBeanFactoryResourceFactory(bean, beanName,
                beanFactory));
        }
        return bean;
    }
}
