/*
 * Sends a request and exposes the pending result as a future instead of a value. invoke counts the
 * call and sends the request through the remoting client. It wraps the returned future with the
 * fault-tolerance statistics and publishes that same wrapper to both SofaResponseFuture and
 * HSFResponseFuture, then returns a placeholder response. Loading the class installs a converter
 * on SofaResponseFuture, so HSF responses read from the future come out as SOFA responses.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.service.hsf.tbremoting.invoke.HSFResponseFuture;
import com.google.inject.Singleton;
import com.taobao.hsf.domain.HSFResponse;

@Singleton public class AlipayFutureInvokeComponent extends AlipayAbstractInvokeService {

    static {
        // This static assignment replaces the shared converter for every user of
        // SofaResponseFuture once this class is loaded.
        SofaResponseFuture.converter = new AlipaySofaResponseConverter();
    }

    public static class AlipaySofaResponseConverter extends SofaResponseFuture.SofaResponseConverter {

        /**
         * HSF responses are converted directly; everything else is left to the parent converter.
         */
        @Override public SofaResponse convert(Object _appResponse) {
            if (_appResponse instanceof HSFResponse) {
                return ((HSFResponse) _appResponse).convertSofaResponse();
            }
            return super.convert(_appResponse);
        }
    }

    @Override
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, SerializeFactoryType serializeType, int timeout)
            throws SofaRpcException {

        handleTracerBeforeInvoke(rpcUrl.getTimeout(), InvokeType.FUTURE.getCode());
        String methodName = getMethodName(request);
        RpcClient client = connectionHolder.getClient(metadata, rpcUrl);
        // 记录发送时间，统计发送字节
        TracerFactory.getRpcTracer().clientSend();
        // Runs before the try block, so an exception from conversion is not wrapped in
        // SofaRpcException and skips the finally block.
        Object req = convertRequestIfNecessary(rpcUrl, request, metadata);
        InvokeContext invokeContext = null;
        try {
            invokeContext = createInvokeContext(request, serializeType, rpcUrl);
            InvocationStat invocationStat = getInvocationStat(metadata, rpcUrl);
            // The call is counted before sending, so a send that then fails has still been
            // counted.
            recordCallIfStatPresent(invocationStat);
            RpcResponseFuture future = client.invokeWithFuture(convertToRemotingUrl(rpcUrl), req, invokeContext, timeout);
            // The wrapper pairs the remoting future with the statistics. The same instance is then
            // stored in both future holders, so either API reads the same result.
            FaultToleranceContactFuture faultToleranceContactFuture = new FaultToleranceContactFuture(future, invocationStat);

            // SofaResponseFuture可以获取用户通过setFuture设置的future
            SofaResponseFuture.setFuture(faultToleranceContactFuture);
            // HSFResponseFuture 也设置为同一个 future
            HSFResponseFuture.setFuture(faultToleranceContactFuture);
        } catch (Exception e) {
            // Failures from context creation through sending are wrapped with an empty message.
            throw new SofaRpcException("", e);
        } finally {
            // 发送成功或者失败，都回收掉内容
            tracerContextAfterSent(invokeContext);
        }
        // 生成一个空的返回值
        Object resultObject = getDefaultReturn(metadata, methodName);
        // The placeholder carries getDefaultReturn's value; the real result is read from the
        // future.
        SofaResponse sofaResponse = new SofaResponse();
        sofaResponse.setAppResponse(resultObject);
        return sofaResponse;
    }

    @Override public String getKey() {
        return InvokeType.FUTURE.getCode();
    }

    @Override public boolean isNeedTargetURL() {
        return true;
    }
}
