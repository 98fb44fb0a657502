/*
 * Bridges SofaRequest to HSF. It builds an HSFRequest from the request and its service metadata,
 * and it unwraps the application result from either an HSFResponse or a SofaResponse.
 */
package com.alipay.sofa.rpc.remoting.tr.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcRuntimeException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.tr.server.ProxyRequestHook;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;

/**
 * 代理 request 的 Hook
 */
public class AlipayProxyRequestHook implements ProxyRequestHook {

    @Override
    public Object convertRequest(SofaRequest sofaRequest, ServiceMetadata sofaRpcServiceMetadata) {
        HSFRequest hsfRequest = SofaHSFRequest.create(sofaRequest, sofaRpcServiceMetadata);
        // Sets the invoke id on the new HSFRequest before it is returned.
        SofaHSFRequest.setCompatibleInvokeId(hsfRequest);
        return hsfRequest;
    }

    @Override
    public Object getAppResponse(Object responseObject) {
        // Any other type, including null, fails the instanceof checks and raises
        // SofaRpcRuntimeException.
        if (responseObject instanceof HSFResponse) {
            return ((HSFResponse) responseObject).getAppResponse();
        } else if (responseObject instanceof SofaResponse) {
            return ((SofaResponse) responseObject).getAppResponse();
        } else {
            throw new SofaRpcRuntimeException("unsupport response type.");
        }
    }

}
