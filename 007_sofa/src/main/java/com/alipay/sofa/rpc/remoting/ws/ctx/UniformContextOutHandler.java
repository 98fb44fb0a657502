/*
 * Client-side XFire handler that, in the post-invoke phase and only when client.mode is TRUE,
 * writes the call's context into the outgoing SOAP header. clientSend first appends a SofaCTX
 * element built by ContextLifeManager.checkExit from the service metadata. It then appends a
 * trace-ctx element from the tracer's current RPC context, and skips either one when its source is
 * null. Before the SofaCTX element is written, its invoke id is replaced by one derived from the
 * tracelog trace id and rpc id.
 */
package com.alipay.sofa.rpc.remoting.ws.ctx;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Splitter;

import java.util.List;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.OutMessage;
import org.jdom.Element;

/**
 * 客户端发送请求时的处理，主要是将上下文写入SOAP Header
 * 
 */
public class UniformContextOutHandler extends BaseHandler {
    public UniformContextOutHandler() {
        this.setPhase("post-invoke");
    }

    public void invoke(MessageContext context) throws Exception {
        try {
            this.profileEnterOrStart("客户端统一上下文输出处理");

            // The profiler step is opened before the client-mode check, so messages not in client
            // mode still enter and release it.
            if (Boolean.TRUE.equals(context.getProperty("client.mode"))) {
                this.clientSend(context);
            }
        } finally {
            Profiler.release();
        }
    }

    private void clientSend(MessageContext context) {
        OutMessage outMsg = (OutMessage) context.getCurrentMessage();
        if (outMsg == null) {
            return;
        }
        Element headerElement = outMsg.getOrCreateHeader();

        // 请求处理
        this.handleUninformHeaderContextOnClientSend(headerElement, context);

        // tracelog处理
        this.handleRpcContextOnClientSend(headerElement);
    }

    private void handleUninformHeaderContextOnClientSend(Element headerElement,
                                                         MessageContext context) {
        // 如果需要的话，放到Header中，Caller等相关的信息
        TraceContextHeaderUtils.writeUniformContextHeader(headerElement, this.checkExit(context));
    }

    /**
     * check出服务端的Callee相关信息，组成UniformContextHeaders
     */
    private UniformContextHeaders checkExit(MessageContext context) {
        // Without SOFA_SERVICE_METADATA the result is null, and writeUniformContextHeader then
        // writes no SofaCTX element.
        ServiceMetadata metadata = (ServiceMetadata) context.getService().getProperty(
            "SOFA_SERVICE_METADATA");

        UniformContextHeaders headers = null;
        if (metadata != null) {
            // Protocol and invoke type are stored on the metadata first and read back below; the
            // metadata must also be a SofaServiceMetadata, or the cast throws.
            metadata.addProperty("serviceProtocol", "XFIRE");
            metadata.addProperty("invokeType", "SYNC");

            SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) (Object) metadata;
            String uniqueName = sofaServiceMetadata.getUniqueName();
            String ipGroup = sofaServiceMetadata.getIpGroup();
            //protocol ： XFIRE
            String protocol = metadata.getProperty("serviceProtocol");
            //invokeType ： SYNC
            String invokeType = sofaServiceMetadata
                .getProperty("invokeType");
            String selfAppName = metadata.getAppName();
            headers = ContextLifeManager.checkExit(uniqueName, ipGroup, protocol, invokeType,
                new String[] { selfAppName });

            this.setCompatibleHeaders(headers);
        }
        return headers;
    }

    private void setCompatibleHeaders(UniformContextHeaders headers) {
        if (headers == null) {
            return;
        }
        AbstractLogContext logContext = TracerFactory.getRpcTracer().getLogContext();
        if (logContext == null) {
            return;
        }

        // 从tracelog上下文中，重新设置InvokeId
        String traceId = logContext.getTraceId();
        String rpcId = logContext.getRpcId();
        String invokeId = traceId;
        // Example: trace id "T" with rpc id "0" gives "T_0"; a null rpc id becomes "", which
        // Splitter turns into one empty part, giving "T_". Each further rpc id segment appends "_"
        // and that segment.
        if (rpcId == null) {
            rpcId = "";
        }

        // 将rpcId按分隔符切割, 如果rpcId为 0 , 那么 rpcIds 是一个size为1的集合 而且 0 是 第一个元素
        List<String> rpcIds = Splitter.on(AbstractLogContext.RPC_ID_SEPARATOR).splitToList(rpcId);

        // 这里 traceId拼接rpcId
        for (String id : rpcIds) {
            invokeId += "_";
            invokeId += id;
        }

        headers.setInvokeId(invokeId);
    }

    private void handleRpcContextOnClientSend(Element headerElement) {
        // If currentRpcContext() is null, writeRpcContextHeader writes nothing.
        TraceContextHeaderUtils.writeRpcContextHeader(headerElement, TracerFactory.getRpcTracer()
            .currentRpcContext());
    }

}
