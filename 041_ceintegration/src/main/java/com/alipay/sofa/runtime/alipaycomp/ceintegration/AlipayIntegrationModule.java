/*
 * Guice module that wires the integration hooks to their implementations and adds two listeners to
 * the set of SOFA runtime event listeners.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;
import com.alipay.sofa.runtime.ce.integration.metrics.MetricsReportHook;
import com.alipay.sofa.runtime.ce.integration.spring.BeanPostProcessorHook;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.alipay.sofa.service.api.client.ClientInternal;
import com.google.inject.multibindings.Multibinder;

public class AlipayIntegrationModule extends SofaGuiceModule {
    @Override
    protected void configure() {
        bind(BeanPostProcessorHook.class).to(BeanPostProcessorHookImpl.class);
        bind(ClientInternal.class).to(ClientInternalImpl.class);
        bind(ModuleClasspathFilterHook.class).to(ModuleClasspathFilterHookImpl.class);
        bind(MetricsReportHook.class).to(MetricsReportHookImpl.class);

        // A set binder lets other modules contribute listeners to the same set; both listeners
        // here are added to it rather than replacing it.
        Multibinder<SofaRuntimeEventListener> sofaRuntimeEventListenerBinder = Multibinder
            .newSetBinder(binder(), SofaRuntimeEventListener.class);
        sofaRuntimeEventListenerBinder.addBinding().to(SystemInfoPublishListener.class);
        sofaRuntimeEventListenerBinder.addBinding().to(SystemInfoDigestListener.class);
    }
}
