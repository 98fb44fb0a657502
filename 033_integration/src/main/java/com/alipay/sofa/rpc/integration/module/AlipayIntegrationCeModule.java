/*
 * Guice module that adds the Jetty server-started listener to the shared set of RPC event
 * listeners.
 */
package com.alipay.sofa.rpc.integration.module;

import com.alipay.sofa.rpc.core.event.RpcEventListener;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.integration.event.JettyServerStartedListener;
import com.google.inject.multibindings.Multibinder;

public class AlipayIntegrationCeModule extends RpcModule {
    @Override
    protected void configure() {

        // 监听cloudengine的jetty启动事件
        final Multibinder<RpcEventListener> sofaRuntimeEventListenerBinder = Multibinder.newSetBinder(binder(),
                RpcEventListener.class);
        // Multibinder merges bindings from every module into one Set of RpcEventListener, so this
        // adds to the set rather than replacing it.
        sofaRuntimeEventListenerBinder.addBinding().to(JettyServerStartedListener.class);
    }
}
