/*
 * Guice module that adds ServerStartedListener to the set of RpcEventListener bindings, binds a
 * named SofaRuntimeEventListener to the LocalFileRegistryService singleton, and supplies
 * AddressHandler lists from OSGi through CEServiceAdapter.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.core.event.RpcEventListener;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.integration.event.ServerStartedListener;
import com.alipay.sofa.rpc.registry.LocalFileRegistryService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.List;

public class IntegrationCeModule extends RpcModule {

    @Override
    protected void configure() {

        // A Multibinder adds to a set that other modules can also contribute to, instead of
        // claiming the single binding.
        Multibinder<RpcEventListener> sofaRuntimeEventListenerBinder = Multibinder.newSetBinder(
            binder(), RpcEventListener.class);
        sofaRuntimeEventListenerBinder.addBinding().to(ServerStartedListener.class);

        binder().bind(SofaRuntimeEventListener.class)
            .annotatedWith(Names.named("localregistryPubfile"))
            .toInstance(LocalFileRegistryService.getInstance());
    }

    @Provides
    List<AddressHandler> provideAddressHandler() {
        return CEServiceAdapter.getServices(AddressHandler.class);
    }
}
