/*
 * Sends a request and waits for its reply within the timeout, returning the converted SOFA
 * response or throwing. A reply flagged as an error becomes a SofaRpcException. Fault-tolerance
 * statistics count each call once. Timeouts and remoting failures record the call and the
 * exception in their catch blocks, and every other outcome, success or not, is counted in finally.
 * The tracer context is released on all paths.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.google.inject.Singleton;

@Singleton public class AlipaySyncInvokeComponent extends AlipayAbstractInvokeService {

    @SuppressWarnings("Duplicates") @Override
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, SerializeFactoryType serializeType, int timeout)
            throws SofaRpcException {

        handleTracerBeforeInvoke(rpcUrl.getTimeout(), InvokeType.SYNC.getCode());

        SofaResponse response;
        InvokeContext tracerContext = null;
        InvocationStat invocationStat = getInvocationStat(metadata, rpcUrl);
        // Set by the two fault-tolerance catch blocks, so that finally does not count their call a
        // second time.
        boolean isFaultToleranceException = false;
        try {
            // Getting the client inside the try block means its failures are handled by the catch
            // blocks below.
            RpcClient client = connectionHolder.getClient(metadata, rpcUrl);
            // 记录发送时间，统计发送字节
            TracerFactory.getRpcTracer().clientSend();
            tracerContext = createInvokeContext(request, serializeType, rpcUrl);
            Object req = convertRequestIfNecessary(rpcUrl, request, metadata);
            // 同步调用
            Object res = client.invokeSync(convertToRemotingUrl(rpcUrl), req, tracerContext, timeout);
            // HSF replies are converted to SofaResponse; anything else is cast.
            response = convertResponseIfNecessary(res);
            if (response.isError()) {
                // This exception is caught by the generic catch below and wrapped again. The call
                // still counts once, with no exception recorded.
                throw new SofaRpcException(response.getErrorMsg());
            }
        } catch (InvokeTimeoutException e) {
            // 记录一次调用及其异常
            recordCallIfStatPresent(invocationStat);
            recordExceptionIfStatPresent(invocationStat, e);
            isFaultToleranceException = true;
            // A timeout surfaces as SofaTimeOutException, so callers can tell it apart from other
            // failures.
            throw new SofaTimeOutException("", e);
        } catch (RemotingException e) {
            recordCallIfStatPresent(invocationStat);
            recordExceptionIfStatPresent(invocationStat, e);
            isFaultToleranceException = true;
            throw new SofaRpcException("", e);
        } catch (InterruptedException e) {
            // Interruption and every other exception are wrapped without recording an exception,
            // and finally counts the call.
            throw new SofaRpcException("", e);
        } catch (Exception e) {
            throw new SofaRpcException("", e);
        } finally {
            if (!isFaultToleranceException) {
                // 除InvokeTimeoutException&&RemotingException以外, 都能算一次调用成功
                recordCallIfStatPresent(invocationStat);
            }
            // 无论成功与否，都回收掉内容
            tracerContextAfterSent(tracerContext);
        }
        // Reached only when no exception was thrown, so response is always assigned here.
        return response;
    }


    @Override
    public String getKey() {
        return InvokeType.SYNC.getCode();
    }

    @Override
    public boolean isNeedTargetURL() {
        return true;
    }
}
