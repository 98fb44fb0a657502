/* Stand-in for the RPC core's TR protocol module, the one AlipayTrProtocolModule replaces: it binds the request
 * processors of the TR server, the legacy TR request processor and the HSF request processor. */
package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayHSFRequestProcessor;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayTrProcessor;
import com.google.inject.multibindings.Multibinder;

public class TrProtocolModule extends RpcModule {

    @Override
    protected void configure() {
        Multibinder<UserProcessor> processors = Multibinder.newSetBinder(binder(), UserProcessor.class);
        processors.addBinding().to(AlipayTrProcessor.class);
        processors.addBinding().to(AlipayHSFRequestProcessor.class);
    }
}
