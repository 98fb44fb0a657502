/* Stand-in for the RPC core's TR protocol module, the one 038's AlipayTrProtocolModule replaces (RpcReplaceModule):
 * the RPC core leaves it out when the replacing module is registered, so it binds nothing of its own here. */
package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.sofa.rpc.core.module.RpcModule;

public class TrProtocolModule extends RpcModule {

    @Override
    protected void configure() {
    }
}
