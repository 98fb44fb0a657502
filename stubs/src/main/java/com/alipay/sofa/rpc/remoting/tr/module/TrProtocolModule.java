/* Stand-in for the RPC core's TR protocol module, the one AlipayTrProtocolModule replaces: it binds the request
 * processors of the TR server, the legacy TR request processor and the HSF request processor, and names the TR
 * server among the provider servers that the RPC plug-in stops. */
package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayHSFRequestProcessor;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayTrProcessor;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

public class TrProtocolModule extends RpcModule {

    @Override
    protected void configure() {
        Multibinder<UserProcessor> processors = Multibinder.newSetBinder(binder(), UserProcessor.class);
        processors.addBinding().to(AlipayTrProcessor.class);
        processors.addBinding().to(AlipayHSFRequestProcessor.class);
        MapBinder.newMapBinder(binder(), String.class, ProviderServer.class).addBinding("TR")
            .to(NIOProviderServer.class);
    }
}
