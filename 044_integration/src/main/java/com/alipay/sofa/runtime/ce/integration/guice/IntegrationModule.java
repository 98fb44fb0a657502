/*
 * Guice bindings that add the pipeline and application-module health checks to the CheckHandler
 * set, and the module check to the runtime event listener set.
 */
package com.alipay.sofa.runtime.ce.integration.guice;

import com.alipay.sofa.runtime.ce.integration.health.PipelineCheckHandler;
import com.alipay.sofa.runtime.ce.integration.health.SpringContextCheckHandler;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.multibindings.Multibinder;

/**
 *
 * IntegrationModule
 *
 */
public class IntegrationModule extends SofaGuiceModule {

    @Override
    protected void configure() {

        Multibinder<CheckHandler> checkAdapter = Multibinder.newSetBinder(binder(),
            CheckHandler.class);
        checkAdapter.addBinding().to(SpringContextCheckHandler.class);
        checkAdapter.addBinding().to(PipelineCheckHandler.class);

        Multibinder<SofaRuntimeEventListener> sofaRuntimeEventListener = Multibinder.newSetBinder(
            binder(), SofaRuntimeEventListener.class);
        // Because SpringContextCheckHandler is a singleton, this listener and the check handler
        // bound above are one instance, so the events it stores are what its checks read.
        sofaRuntimeEventListener.addBinding().to(SpringContextCheckHandler.class);
    }

}
