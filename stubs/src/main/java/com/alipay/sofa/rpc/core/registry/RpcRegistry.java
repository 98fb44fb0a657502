/* Stand-in for the RPC core's pluggable registry of a binding, declared as a Spring bean. */
package com.alipay.sofa.rpc.core.registry;

public interface RpcRegistry {

    String getName();

    void publish(String dataId, String data);

    void subscribe(String dataId, RpcRegistryCallback callback);
}
