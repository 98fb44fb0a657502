/*
 * Provides the shared conversion and tracing steps that the callback, future, oneway and sync
 * invoke components run around each remote call. A request is turned into an HSF request unless
 * the target URL's version is 4.0. Responses that come back as HSF responses are turned into SOFA
 * responses, and the method name is read from whichever request type is in hand. Before sending,
 * the timeout and invoke type are written into the tracer log context and the context headers when
 * those exist.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;

abstract public class AlipayAbstractInvokeService extends AbstractInvokeService {

    public Object convertRequestIfNecessary(RpcUrl rpcUrl, RequestBase request, ServiceMetadata serviceMetadata) {
        // The comparison ignores case, so 4.0 keeps the request as is. Every other version,
        // including null, goes through convertRequest, which needs the request to be a
        // SofaRequest.
        if (!"4.0".equalsIgnoreCase(rpcUrl.getVersion())) {
            return convertRequest((SofaRequest) request, serviceMetadata);
        } else {
            return request;
        }
    }

    public HSFRequest convertRequest(SofaRequest request, ServiceMetadata serviceMetadata) {
        HSFRequest hsfRequest = SofaHSFRequest.create(request, serviceMetadata);
        SofaHSFRequest.setCompatibleInvokeId(hsfRequest);
        return hsfRequest;
    }

    public SofaResponse convertResponseIfNecessary(Object response) {
        // Anything that is not an HSF response is cast straight to SofaResponse, so a null
        // response comes back as null.
        if (response instanceof HSFResponse) {
            return ((HSFResponse) response).convertSofaResponse();
        } else {
            return (SofaResponse) response;
        }
    }

    public String getMethodName(Object request) {
        // HSF requests carry their own method name; any other object is treated as a RequestBase.
        if (request instanceof HSFRequest) {
            return ((HSFRequest) request).getMethodName();
        } else {
            return ((RequestBase) request).getMethodName();
        }
    }

    public void handleTracerBeforeInvoke(long timeout, String invokeType) {
        RpcTracer tracer = TracerFactory.getRpcTracer();
        RpcLogContext logContext = (RpcLogContext) tracer.getLogContext();
        // The log context and the headers may each be absent; a missing one skips its write
        // instead of failing the call.
        if (logContext != null) {
            logContext.setZproxyTimeout(String.valueOf(timeout));
        }
        UniformContextHeaders header = ContextLifeManager.checkAPIQuery();
        if (header != null) {
            header.setInvokeType(invokeType);
        }
    }
}
