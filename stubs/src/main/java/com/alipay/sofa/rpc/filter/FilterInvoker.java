/* Stand-in for the RPC core's link of the filter chain: it runs its filter, which calls the next link; the last
 * link calls the target (the implementation on the provider side, the cluster on the consumer side). */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

public class FilterInvoker {

    protected final Filter                        nextFilter;

    protected final FilterInvoker                 invoker;

    protected final AbstractInterfaceConfig<?, ?> config;

    public FilterInvoker(Filter nextFilter, FilterInvoker invoker, AbstractInterfaceConfig<?, ?> config) {
        this.nextFilter = nextFilter;
        this.invoker = invoker;
        this.config = config;
    }

    /** the last link: subclasses call the target */
    protected FilterInvoker(AbstractInterfaceConfig<?, ?> config) {
        this(null, null, config);
    }

    public AbstractInterfaceConfig getConfig() {
        return config;
    }

    public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
        if (nextFilter == null && invoker == null) {
            throw new SofaRpcException("No target at the end of the filter chain");
        }
        return nextFilter == null ? invoker.invoke(request) : nextFilter.invoke(invoker, request);
    }
}
