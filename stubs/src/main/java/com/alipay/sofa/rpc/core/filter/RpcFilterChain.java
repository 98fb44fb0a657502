/* Stand-in for the RPC core's filter chain: each filter calls the chain to go on; the last step is the target. */
package com.alipay.sofa.rpc.core.filter;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.util.ArrayList;
import java.util.List;

public class RpcFilterChain {

    /** the step after the last filter */
    public interface Target {
        SofaResponse invoke(SofaRequest request) throws Throwable;
    }

    private final List<RpcFilter> filters;

    private final Target          target;

    private final int             index;

    public RpcFilterChain(List<RpcFilter> filters, Target target) {
        this(filters == null ? new ArrayList<RpcFilter>() : filters, target, 0);
    }

    private RpcFilterChain(List<RpcFilter> filters, Target target, int index) {
        this.filters = filters;
        this.target = target;
        this.index = index;
    }

    public List<RpcFilter> getFilters() {
        return filters;
    }

    /** the same filters before another target */
    public RpcFilterChain withTarget(Target target) {
        return new RpcFilterChain(filters, target, 0);
    }

    public SofaResponse invoke(SofaRequest request) throws Throwable {
        if (index < filters.size()) {
            return filters.get(index).invoke(new RpcFilterChain(filters, target, index + 1), request);
        }
        return target == null ? null : target.invoke(request);
    }
}
