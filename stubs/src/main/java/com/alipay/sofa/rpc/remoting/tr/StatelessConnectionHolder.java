/* Stand-in for the RPC core's TR connection holder that gives every call a new remoting client. */
package com.alipay.sofa.rpc.remoting.tr;

import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

public class StatelessConnectionHolder extends TrConnectionHolder {

    @Override
    public RpcClient getClient(ServiceMetadata metadata, RpcUrl rpcUrl) {
        RpcClient client = new RpcClient();
        client.init();
        return client;
    }
}
