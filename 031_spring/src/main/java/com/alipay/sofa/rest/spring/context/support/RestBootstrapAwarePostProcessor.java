/*
 * Spring bean post-processor that Guice builds and that wires REST-framework objects into Spring
 * beans. Before a bean's init callbacks, it hands the bootstrap to beans that ask for it and fills
 * their reference fields with proxies from that same bootstrap. After init, it registers each
 * @Path bean in the shared RestComponentsRegistry, wrapped in a factory that looks the bean up by
 * name. Spring must call setBeanFactory, and Guice must inject the registry and parser setters,
 * before beans arrive, or registration and reference scanning fail on null fields.
 */
package com.alipay.sofa.rest.spring.context.support;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.client.reference.parsing.AnnotationReferenceDefinitionParser;
import com.alipay.sofa.rest.common.utils.RestClassUtil;
import com.alipay.sofa.rest.spring.RestComponentsRegistry;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.alipay.sofa.rest.spring.service.SpringBeanFactoryResourceFactory;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javax.ws.rs.Path;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Hands the Guice-provided RestBootstrap to every RestBootstrapAware bean, sets each field
 * annotated as a REST reference to the reference's proxy, and registers each bean whose class
 * carries @Path as a resource served from the bean factory. Other beans pass through unchanged.
 */
public class RestBootstrapAwarePostProcessor implements BeanPostProcessor, BeanFactoryAware {

    private RestBootstrap bootstrap;

    private RestComponentsRegistry restComponentsRegistry;

    private BeanFactory   beanFactory;

    private AnnotationReferenceDefinitionParser annotationReferenceDefinitionParser;

    @Inject
    public RestBootstrapAwarePostProcessor(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Inject
    public void setRestComponentsRegistry(RestComponentsRegistry restComponentsRegistry) {
        this.restComponentsRegistry = restComponentsRegistry;
    }

    @Inject
    public void setAnnotationReferenceDefinitionParser(AnnotationReferenceDefinitionParser annotationReferenceDefinitionParser) {
        this.annotationReferenceDefinitionParser = annotationReferenceDefinitionParser;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        // A null bean passes through untouched, so the later class checks never see null.
        if (bean != null) {
            if (bean instanceof RestBootstrapAware) {
                ((RestBootstrapAware) bean).setBootstrap(bootstrap);
            }
            // This runs before init callbacks so the bean's own initialization can already use the
            // injected proxies.
            injectReferences(bean);
        }
        return bean;
    }

    /**
     * Each reference the parser finds on the bean's class goes to the annotated fields of its
     * interface and unique id.
     */
    private void injectReferences(Object bean) {
        // Each definition's proxy is fetched once, then every field whose annotations resolve to a
        // matching reference gets it. The cost is definitions × fields × annotations.
        for (ReferenceDefinition definition : annotationReferenceDefinitionParser
            .analyzeClientReference(bean.getClass())) {
            Object proxy = bootstrap.getServiceReference(definition);
            for (Field field : RestClassUtil.getAllFields(bean.getClass())) {
                for (Annotation annotation : field.getDeclaredAnnotations()) {
                    // A null result means the annotation is not a reference annotation, and it is
                    // skipped.
                    ReferenceDefinition declared = annotationReferenceDefinitionParser
                        .doResolveRestReferenceAnnotation(annotation);
                    // The type must be equal, not just assignable, so a field typed as a supertype
                    // of the interface stays unset. Null and empty unique ids count as equal, so a
                    // field with no id matches a definition whose id is "".
                    if (declared != null && field.getType() == definition.getItf()
                        && Strings.nullToEmpty(declared.getUniqueId()).equals(
                            Strings.nullToEmpty(definition.getUniqueId()))) {
                        // Needed because reference fields are normally private.
                        ReflectionUtils.makeAccessible(field);
                        ReflectionUtils.setField(field, bean, proxy);
                    }
                }
            }
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        // Only a class-level @Path on the bean's runtime class counts; a bean with @Path only on
        // methods is not registered.
        if (bean != null && bean.getClass().isAnnotationPresent(Path.class)) {
            // Registering after init means the wrapped instance is fully initialized. The bean
            // name is kept so requests can fetch the bean from the factory again.
            restComponentsRegistry.register(new SpringBeanFactoryResourceFactory(bean, beanName,
                beanFactory));
        }
        return bean;
    }
}
