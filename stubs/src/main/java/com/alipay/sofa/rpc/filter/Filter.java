/* Stand-in for the RPC core's filter: one step of the call chain of a service or reference. */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extensible;

@Extensible(singleton = false)
public abstract class Filter {

    /** whether this filter joins the chain of the invoker's service or reference */
    public boolean needToLoad(FilterInvoker invoker) {
        return true;
    }

    public abstract SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException;
}
