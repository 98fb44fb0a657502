/*
 * Sends a request that expects no reply and returns a placeholder response built from the method's
 * default return value. The request is converted as needed and sent through the remoting client's
 * oneway call. The call runs inside a tracer context that is released whether sending succeeds or
 * fails. No fault-tolerance statistics are recorded on this path.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.google.inject.Singleton;

@Singleton public class AlipayOnewayInvokeComponent extends AlipayAbstractInvokeService {
    @Override
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, SerializeFactoryType serializeType, int timeout)
            throws SofaRpcException {

        handleTracerBeforeInvoke(rpcUrl.getTimeout(), InvokeType.ONEWAY.getCode());
        RpcClient client = connectionHolder.getClient(metadata, rpcUrl);
        // 记录发送时间，统计发送字节
        TracerFactory.getRpcTracer().clientSend();
        // Conversion runs outside the try block, so its exceptions are not wrapped, and the tracer
        // context has not been created yet.
        Object req = convertRequestIfNecessary(rpcUrl, request, metadata);
        InvokeContext tracerContext = null;
        try {
            tracerContext = createInvokeContext(request, serializeType, rpcUrl);
            // 单向调用
            client.oneway(convertToRemotingUrl(rpcUrl), req, tracerContext);
        } catch (Exception e) {
            // Failures from the client or the context become a SofaRpcException with an empty
            // message; nothing is recorded in invocation statistics.
            throw new SofaRpcException("", e);
        } finally {
            tracerContextAfterSent(tracerContext);
        }
        // 生成一个空的返回值
        String methodName = getMethodName(request);

        // No reply ever arrives, so the method's default return value stands in for the result.
        Object resultObject = getDefaultReturn(metadata, methodName);
        SofaResponse sofaResponse = new SofaResponse();
        sofaResponse.setAppResponse(resultObject);
        return sofaResponse;
    }


    @Override public String getKey() {
        return InvokeType.ONEWAY.getCode();
    }

    @Override public boolean isNeedTargetURL() {
        return true;
    }
}
