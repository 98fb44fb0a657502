/* Stand-in for the RPC core's consumer tracer filter: tags the current client span with the chosen provider. */
package com.alipay.sofa.rpc.filter.sofatracer;

import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.module.SofaTracerModule;

@Extension(value = "consumerTracer", order = -9400)
@AutoActive(consumerSide = true)
public class ConsumerTracerFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        ProviderInfo providerInfo = RpcInternalContext.getContext().getProviderInfo();
        if (span != null && providerInfo != null) {
            span.setTag("remote.ip", providerInfo.getHost() + ":" + providerInfo.getPort());
            span.setTag("remote.app", providerInfo.getStaticAttr("appName"));
        }
        return invoker.invoke(request);
    }
}
