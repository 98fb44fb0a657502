/* Stand-in for the RPC core's user filter of a TR service or reference. */
package com.alipay.sofa.rpc.core.filter;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

public interface RpcFilter {

    SofaResponse invoke(RpcFilterChain chain, SofaRequest request) throws Throwable;
}
