/*
 * Wires uniform-event adapter beans into the SOFA runtime as they are created. For subscriber
 * adapters, the init and afterPropertiesSet callbacks are set aside when the merged definition is
 * processed. They then get the app name after instantiation and are registered as lazy-activate
 * beans whose activation runs afterPropertiesSet. Publisher adapters, except the bean named
 * uniformEventPublisher, get the app name and an eager-activation health check that calls
 * checkService. The remaining callbacks leave instantiation, property population and
 * initialization to Spring's default handling.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.common.event.tbnotify.adapter.UniformEventPublisherAdapter;
import com.alipay.common.event.tbnotify.adapter.UniformEventSubscriberAdapter;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;
import com.alipay.sofa.runtime.health.HealthCheckCallbackManager;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;

import java.beans.PropertyDescriptor;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * UniformEventAdapter 相关处理
 * 
 */
public class UniformEventAdapterBeanDefinitionPostProcessor implements
                                                           InstantiationAwareBeanPostProcessor,
                                                           MergedBeanDefinitionPostProcessor {

    private String appName;

    public UniformEventAdapterBeanDefinitionPostProcessor(String appName) {
        this.appName = appName;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName)
                                                                                     throws BeansException {
        // Returning null lets Spring instantiate the bean normally instead of replacing it with a
        // substitute object.
        return null;
    }

    @Override
    public boolean postProcessAfterInstantiation(Object bean, String beanName)
                                                                              throws BeansException {
        // This runs right after construction and before property population, so the app name is in
        // place before any configured properties are applied.
        if (bean instanceof UniformEventSubscriberAdapter) {
            ((UniformEventSubscriberAdapter) bean).setAppName(this.appName);
            // The wrapper is registered with the runtime manager for this appName. Because the
            // container skips afterPropertiesSet, that method runs when activate() is called on
            // the wrapper instead.
            SofaFrameworkHolder.sofaFramework
                .getSofaRuntimeManager(appName)
                .registerLazyActivateBean(
                    new UniformEventSubscriberAdapterLazyActivateBean(
                        (UniformEventSubscriberAdapter) bean));
        }

        if (bean instanceof UniformEventPublisherAdapter) {
            // The bean named uniformEventPublisher is skipped entirely: it gets neither the app
            // name nor a health check.
            if(!"uniformEventPublisher".equals(beanName)){
                ((UniformEventPublisherAdapter) bean).setAppName(this.appName);
                // The bean name doubles as the health-check id, so each publisher bean reports
                // under its own name.
                HealthCheckCallbackManager.addEagerActivateComponentHealthCheckCallback(appName,
                    new UniformEventPublisherAdapterHealthCheck(
                        (UniformEventPublisherAdapter) bean, beanName));
            }
        }
        // Returning true keeps Spring's normal property population for every bean.
        return true;
    }

    @Override
    public PropertyValues postProcessPropertyValues(PropertyValues pvs, PropertyDescriptor[] pds,
                                                    Object bean, String beanName)
                                                                                 throws BeansException {

        return pvs;
    }

    @Override
    public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class beanType,
                                                String beanName) {
        // The match is on the bean type, so subclasses of the subscriber adapter are covered too.
        if (UniformEventSubscriberAdapter.class.isAssignableFrom(beanType)) {
            // Marking these names as externally managed makes the container skip a custom init
            // method called init, as well as the InitializingBean afterPropertiesSet call, during
            // initialization.
            beanDefinition.registerExternallyManagedInitMethod("init");
            beanDefinition.registerExternallyManagedInitMethod("afterPropertiesSet");
        }
    }

    /**
     * Defers the subscriber's afterPropertiesSet to activation time. Any exception it throws
     * propagates out of activate().
     */
    class UniformEventSubscriberAdapterLazyActivateBean implements LazyActivateBean {
        private UniformEventSubscriberAdapter uniformEventSubscriberAdapter;

        public UniformEventSubscriberAdapterLazyActivateBean(UniformEventSubscriberAdapter uniformEventSubscriberAdapter) {
            this.uniformEventSubscriberAdapter = uniformEventSubscriberAdapter;
        }

        @Override
        public void activate() throws Exception {
            this.uniformEventSubscriberAdapter.afterPropertiesSet();
        }
    }

    class UniformEventPublisherAdapterHealthCheck implements
                                                 EagerActivateComponentHealthCheckCallback {
        private UniformEventPublisherAdapter uniformEventPublisherAdapter;
        private String                       beanName;

        UniformEventPublisherAdapterHealthCheck(UniformEventPublisherAdapter uniformEventPublisherAdapter,
                                                String beanName) {
            this.uniformEventPublisherAdapter = uniformEventPublisherAdapter;
            this.beanName = beanName;
        }

        @Override
        public Result isEagerActivateComponentHealthy() throws Exception {
            // The event library's own Result is named in full to tell it apart from the imported
            // health-check Result. A failed check with error reason r becomes Result.unhealthy(r).
            com.alipay.common.event.Result result = this.uniformEventPublisherAdapter
                .checkService();
            if (result.isSuccess()) {
                return Result.healthy();
            } else {
                return Result.unhealthy(result.getErrorReason());
            }
        }

        @Override
        public String eagerActivateComponentHealthyId() {
            return this.beanName;
        }
    }

}
