/* Stand-in for the RPC core's TR connection holder that keeps one remoting client, and so its connections, for every call. */
package com.alipay.sofa.rpc.remoting.tr;

import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

public class StatefulConnectionHolder extends TrConnectionHolder {

    private volatile RpcClient client;

    @Override
    public RpcClient getClient(ServiceMetadata metadata, RpcUrl rpcUrl) {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    RpcClient newClient = new RpcClient();
                    newClient.init();
                    client = newClient;
                }
            }
        }
        return client;
    }
}
