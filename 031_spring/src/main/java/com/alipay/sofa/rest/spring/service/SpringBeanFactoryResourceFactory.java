/*
 * RESTEasy resource factory backed by a Spring bean. The instance given to the SingletonResource
 * parent serves RESTEasy's own handling. Each request instead asks the bean factory for the bean
 * by name, so the bean's Spring scope decides whether requests share one object. getBeanName
 * exposes that name for listings such as RestComponentsLog.
 */
package com.alipay.sofa.rest.spring.service;

import com.alipay.sofa.rest.spring.SpringResourceFactory;

import org.jboss.resteasy.plugins.server.resourcefactory.SingletonResource;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.beans.factory.BeanFactory;

public class SpringBeanFactoryResourceFactory extends SingletonResource implements
                                                                     SpringResourceFactory {

    private BeanFactory beanFactory;
    private String      beanId;

    public SpringBeanFactoryResourceFactory(Object obj, String beanId, BeanFactory beanFactory) {
        super(obj);
        this.beanFactory = beanFactory;
        this.beanId = beanId;
    }

    @Override
    public Object createResource(HttpRequest httpRequest, HttpResponse httpResponse,
                                 ResteasyProviderFactory resteasyProviderFactory) {
        // Ignores the request and response arguments; for a singleton-scoped bean this returns the
        // same object each time.
        return beanFactory.getBean(beanId);
    }

    @Override
    public String getBeanName() {
        return beanId;
    }
}
