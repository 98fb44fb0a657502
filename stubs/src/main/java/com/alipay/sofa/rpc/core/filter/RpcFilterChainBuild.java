/* Stand-in for the RPC core's filter chain builder: the user filters of the binding in their order. */
package com.alipay.sofa.rpc.core.filter;

import java.util.ArrayList;

public class RpcFilterChainBuild {

    public static RpcFilterChain buildRpcServiceChain(SofaFilterConfig config) {
        return new RpcFilterChain(new ArrayList<RpcFilter>(config.getUserDefinedFilters()), null);
    }

    public static RpcFilterChain buildRpcReferenceChain(SofaFilterConfig config) {
        return new RpcFilterChain(new ArrayList<RpcFilter>(config.getUserDefinedFilters()), null);
    }
}
