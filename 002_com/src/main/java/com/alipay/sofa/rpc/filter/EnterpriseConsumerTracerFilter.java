/*
 * Adds tags to the current client span and then forwards the consumer call. The tags cover the
 * invoke type, the router record, and the chosen provider's app and host:port. They also carry the
 * zone, idc, city, uid, elastic and local-zone values that other filters left as
 * RpcInternalContext attachments. The extension is registered with override = true under the
 * consumerTracer name.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.sofatracer.ConsumerTracerFilter;

@Extension(value = "consumerTracer", order = -9400, override = true)
@AutoActive(consumerSide = true)
public class EnterpriseConsumerTracerFilter extends ConsumerTracerFilter {

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        RpcInternalContext internalContext = RpcInternalContext.getContext();

        // 获取现在Span进行扩展
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        // Requires that a span is already current on this thread, because it is used with no null
        // check.
        SofaTracerSpan clientSpan = sofaTraceContext.getCurrentSpan();
        clientSpan.setTag("invoke.type", request.getInvokeType());

        // 获取路由记录用于打印，或者诊断是否连接到预期IP
        RpcInternalContext context = RpcInternalContext.getContext();
        ProviderInfo providerInfo = null;
        // Every attachment is cast to String, so a non-String value stored under any of these keys
        // would throw ClassCastException.
        clientSpan.setTag("router.record", (String) context.getAttachment("_router_record"));
        providerInfo = context.getProviderInfo();

        // With no chosen provider, remote.app and remote.ip are left unset; for example, host h
        // and port 12200 give "h:12200".
        if (providerInfo != null) {
            clientSpan.setTag("remote.app", providerInfo.getStaticAttr("appName"));
            clientSpan.setTag("remote.ip", providerInfo.getHost() + ":" + providerInfo.getPort());
        }

        // These keys are written by EnterpriseConsumerSpecialFilter only when a zone context
        // exists; otherwise the tags receive null.
        clientSpan.setTag("remote.zone", (String) internalContext.getAttachment("_targetZone"));
        clientSpan.setTag("remote.idc", (String) internalContext.getAttachment("_targetIdc"));
        clientSpan.setTag("remote.city", (String) internalContext.getAttachment("_targetCity"));

        clientSpan.setTag("user.id", (String) internalContext.getAttachment("_uid"));
        clientSpan.setTag("elastic.id", (String) internalContext.getAttachment("_eid"));
        clientSpan.setTag("elastic.key", (String) internalContext.getAttachment("_Elastic"));
        clientSpan.setTag("elastic.service.name",
            (String) internalContext.getAttachment("_beElasticServiceName"));

        clientSpan.setTag("local.zone", (String) internalContext.getAttachment("_currentZone"));
        return invoker.invoke(request);
    }

}
