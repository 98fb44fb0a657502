/* Stand-in for the RPC core's connection SPI: the remoting client to use for a service at an address. */
package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface ConnectionHolder {

    RpcClient getClient(ServiceMetadata metadata, RpcUrl rpcUrl);
}
