/*
 * Registers the REST Spring configuration in the container's bean registry and keeps the injected
 * RestBootstrap in step with the container's class loader. Spring calls
 * postProcessBeanDefinitionRegistry before postProcessBeanFactory. The first checks that the
 * Guice-injected bootstrap is the very instance held by the SofaRestGuice singleton. It then adds
 * the SofaRestSpringConfig definition and, if one is not already there, a
 * ConfigurationClassPostProcessor. The second then gives the bean factory's class loader to that
 * same bootstrap.
 */
package com.alipay.sofa.rest.integration.rt;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.rest.spring.config.SofaRestSpringConfig;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.google.inject.Inject;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;

/**
 * RestIntegrationBeanFactoryPostProcessor
 */
public class RestIntegrationBeanFactoryPostProcessor implements BeanDefinitionRegistryPostProcessor,
                                                    SofaBeanFactoryPostProcessor {

    /**
     * The shared bootstrap. The registry check compares it by identity, so an equal but separate
     * instance still fails.
     */
    private RestBootstrap bootstrap;

    @Inject
    public RestIntegrationBeanFactoryPostProcessor(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry)
                                                                                  throws BeansException {
        // 注入的RestBootstrap必须与Guice中的单例一致
        if (bootstrap != SofaRestGuice.getSingleton().getRestBootstrap()) {
            throw new IllegalArgumentException("RestBootstrap already exists!");
        }

        // 将SofaRestSpringConfig的Definition注册进容器
        BeanDefinition beanDefinition = new RootBeanDefinition(SofaRestSpringConfig.class);
        registry.registerBeanDefinition("sofaRestSpringConfig", beanDefinition);

        // Uses Spring's internal name for the configuration processor, so a processor that is
        // already registered is kept and never added twice.
        if (!registry
            .containsBeanDefinition("org.springframework.context.annotation.internalConfigurationAnnotationProcessor")) {
            // 注册ConfigurationClassPostProcessor以支持Configuration注解的Java模式配置
            registry.registerBeanDefinition(
                "org.springframework.context.annotation.internalConfigurationAnnotationProcessor",
                new RootBeanDefinition(ConfigurationClassPostProcessor.class));
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
                                                                                   throws BeansException {

        // Updates the bootstrap only when its loader differs, so it ends up using the loader that
        // loads this container's bean classes.
        if (bootstrap.getClassLoader() != beanFactory.getBeanClassLoader()) {
            bootstrap.setClassLoader(beanFactory.getBeanClassLoader());
        }
    }
}
