/*
 * Guice bindings that plug the REST layer into the SOFA runtime SPIs: the binding converter and
 * adapter, a bean factory post processor, a runtime event listener and the rest-server XML parser.
 * The RestBootstrap is not constructed here. It is supplied from the SofaRestGuice singleton that
 * SofaRestInitializer fills in.
 */
package com.alipay.sofa.rest.integration.rt.module;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.integration.rt.RestIntegrationBeanFactoryPostProcessor;
import com.alipay.sofa.rest.integration.rt.SofaRestStarter;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingAdapter;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingConverter;
import com.alipay.sofa.rest.integration.rt.spring.xml.server.SofaRestServerDefinitionParser;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;

/**
 * Rest related guice module for sofa-runtime integration
 */
public class SofaRuntimeIntegrationRestModule extends AbstractModule {
    @Override
    protected void configure() {
        // The converter and adapter are singletons, so every lookup shares one instance. The post
        // processor and listener bindings have no scope, so each injection builds a new object.
        bind(BindingConverter.class).to(RestBindingConverter.class).in(Scopes.SINGLETON);
        bind(BindingAdapter.class).to(RestBindingAdapter.class).in(Scopes.SINGLETON);
        bind(SofaBeanFactoryPostProcessor.class).to(RestIntegrationBeanFactoryPostProcessor.class);
        bind(SofaRuntimeEventListener.class).to(SofaRestStarter.class);
        bind(SofaRestServerDefinitionParser.class);
    }

    /**
     * Has no scope and reads the singleton on every provision, so the result depends on whether
     * SofaRestGuice is initialized or cleared at that moment.
     */
    @Provides
    RestBootstrap provideRestBootstrap() {
        return SofaRestGuice.getSingleton().getRestBootstrap();
    }
}
