/* Stand-in for the RPC core's own module of the TR server: it names the TR provider server among the provider
 * servers that the RPC plug-in stops ("TR"); the protocol, invoke and processor bindings are the TR protocol
 * module's (038's AlipayTrProtocolModule, in place of TrProtocolModule). */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.google.inject.multibindings.MapBinder;

public class TrServerModule extends RpcModule {

    @Override
    protected void configure() {
        MapBinder.newMapBinder(binder(), String.class, ProviderServer.class).addBinding("TR")
            .to(NIOProviderServer.class);
    }
}
