/* Stand-in for the RPC core's callback of a registry subscription. */
package com.alipay.sofa.rpc.core.registry;

import java.util.List;

public interface RpcRegistryCallback {

    void handleData(String dataId, List<String> data);
}
