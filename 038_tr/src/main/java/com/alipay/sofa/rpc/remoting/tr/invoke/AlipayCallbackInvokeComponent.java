/*
 * Sends a request asynchronously and delivers the result to a callback on a pooled executor,
 * returning a placeholder response to the caller at once. invoke picks the business callback. It
 * wraps that callback in an AlipaySofaCallbackAdapter together with the tracer log context, the
 * caller's context class loader, the executor and the fault-tolerance statistics, and hands the
 * adapter to the remoting client. The executor is fetched lazily from the data store service, so
 * setDataStoreService must be called before the first invoke.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.api.callback.RpcCallbackContext;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.SofaResponseCallback;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.callback.AsyncProxyResponseCallback;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.Singleton;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

@Singleton public class AlipayCallbackInvokeComponent extends AlipayAbstractInvokeService {

    private DataStoreService dataStoreService;

    /**
     * The pool is looked up once from the data store. The field is volatile so that the
     * double-checked initialization in lazyInitExecutor publishes it safely to all threads.
     */
    private volatile Executor executor = null;

    protected void lazyInitExecutor() {
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    // The stored object is cast to ThreadPoolExecutor, so anything else stored
                    // under this key fails here with a ClassCastException. A null from the store
                    // leaves the field null, and the lookup is tried again on the next call.
                    executor = (ThreadPoolExecutor) dataStoreService.get(NIOProviderServer.COMPONENT_NAME, "_threadpool");
                }
            }
        }
    }

    @Override
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, SerializeFactoryType serializeType, int timeout)
            throws SofaRpcException {

        lazyInitExecutor();

        handleTracerBeforeInvoke(rpcUrl.getTimeout(), InvokeType.CALLBACK.getCode());

        RpcClient client = connectionHolder.getClient(metadata, rpcUrl);
        String methodName = getMethodName(request);
        AsyncMethodSpecial funcDesc = metadata.getAsyncMethodSpecial(methodName);

        // 获得回调类
        Object bizCallback = null;
        final RpcInvokeContext invokeContext = RpcInvokeContext.getContext();
        SofaResponseCallback dynamicCallback = invokeContext.getResponseCallback();
        // The precedence is: the per-call callback from the invoke context, then the runtime
        // callback context, then method-level and then service-level configuration. Only the first
        // is cleared after it is taken, so it applies to this one call alone.
        if (dynamicCallback != null) {
            bizCallback = dynamicCallback;
            invokeContext.setResponseCallback(null); // 设置完删除
            // Stores in the context whether the callback's class is AsyncProxyResponseCallback or
            // a subclass of it.
            invokeContext.put("rpc_async_chain", isAsyncProxyResponseCallback(dynamicCallback));
        } else if (RpcCallbackContext.getSofaResponseCallback() != null) { // 运行时回调
            bizCallback = RpcCallbackContext.getSofaResponseCallback();
        } else if (funcDesc != null && funcDesc.getCallbackHandler() != null) {
            bizCallback = funcDesc.getCallbackHandler(); // 配置的方法级回调
        } else {
            bizCallback = metadata.getCallbackHandler(); // 配置的服务级回调
        }
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();

        InvocationStat invocationStat = getInvocationStat(metadata, rpcUrl);
        // 调用完成后，在回调线程中会需要执行回调，此处需要跨线程传递tracer上下文
        AlipaySofaCallbackAdapter callbackAdapter = new AlipaySofaCallbackAdapter(bizCallback, request,
            (RpcLogContext) rpcTracer.getLogContext(), Thread.currentThread().getContextClassLoader(), executor, invocationStat,
            metadata);

        // The invoke context is handed to the adapter only when baggage is enabled; otherwise the
        // callback thread gets none from here.
        if (RpcInvokeContext.isBaggageEnable()) {
            callbackAdapter.setRpcInvokeContext(RpcInvokeContext.getContext());
        }
        InvokeContext tracerContext = null;
        try {
            // 记录发送时间，统计发送字节
            try {
                rpcTracer.clientSend();
            } catch (Throwable e) {
                // tracer出错时忽略
            }
            Object req = convertRequestIfNecessary(rpcUrl, request, metadata);
            tracerContext = createInvokeContext(request, serializeType, rpcUrl);
            // The call is counted before it is sent. The adapter receives the same statistics
            // object for the outcome.
            recordCallIfStatPresent(invocationStat);
            client.invokeWithCallback(convertToRemotingUrl(rpcUrl), req, tracerContext, callbackAdapter, timeout);
        } catch (Exception e) {
            // Any failure from request conversion through sending is wrapped with an empty
            // message. The finally block still releases the tracer context, which is still null if
            // it was never created.
            throw new SofaRpcException("", e);
        } finally {
            tracerContextAfterSent(tracerContext);
        }
        // The real result goes to the callback, so the caller gets only getDefaultReturn's value
        // for this method.
        Object resultObject = getDefaultReturn(metadata, methodName);
        SofaResponse sofaResponse = new SofaResponse();
        sofaResponse.setAppResponse(resultObject);
        return sofaResponse;
    }

    @Override public String getKey() {
        return InvokeType.CALLBACK.getCode();
    }

    @Override public boolean isNeedTargetURL() {
        return true;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    /**
     * Walks the superclass chain comparing class names rather than Class objects, so a match is
     * found even when the class was loaded by another class loader. Interfaces are not checked,
     * and a null callback gives false.
     */
    protected boolean isAsyncProxyResponseCallback(SofaResponseCallback callback) {
        Class clzz = callback == null ? null : callback.getClass();
        if (clzz != null) {
            while (clzz != null) {
                if (clzz.getName().equals(AsyncProxyResponseCallback.class.getName())) {
                    return true;
                }
                clzz = clzz.getSuperclass();
            }
        }
        return false;
    }

}
