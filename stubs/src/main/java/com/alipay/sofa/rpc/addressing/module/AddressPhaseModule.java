/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.handler.DefaultAddressPhaseChain;
import com.alipay.sofa.rpc.addressing.handler.route.ConfigServerRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.TestURLRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.select.RandomSelectHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.google.inject.multibindings.Multibinder;

/** The default address handlers: test URL, registry addresses, random choice. */
public class AddressPhaseModule extends RpcModule {

    @Override
    protected void configure() {
        Multibinder<AddressHandler> handlers = Multibinder.newSetBinder(binder(), AddressHandler.class);
        handlers.addBinding().to(TestURLRouteHandler.class);
        handlers.addBinding().to(ConfigServerRouteHandler.class);
        handlers.addBinding().to(RandomSelectHandler.class);
        binder().bind(IPhaseChain.class).to(DefaultAddressPhaseChain.class);
    }
}
