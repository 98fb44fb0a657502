/*
 * Receives the outcome of a callback-style call on the callback thread and converts it to a SOFA
 * response. It then dispatches the response to a business callback that uses either the older
 * SofaResponseCallback interface or the newer SofaTrResponseCallback one. Each handler installs
 * the class loader captured at send time, lets the parent adapter process the outcome and restores
 * the sender's tracer log context. It then records the receive in the tracer and calls the
 * matching callback method. The previous context class loader is put back in finally, and a
 * callback of neither type gets no dispatch.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaTrResponseCallback;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.exception.HSFException;

import java.util.concurrent.Executor;

public class AlipaySofaCallbackAdapter extends SofaCallbackAdapter {

    /**
     * Everything is passed unchanged to the parent adapter. The parent holds the callback,
     * request, rpcContext, classLoader and actionName fields used below.
     */
    public AlipaySofaCallbackAdapter(Object callback, RequestBase request, RpcLogContext rpcContext, ClassLoader classLoader, Executor executor, InvocationStat invocationStat, ServiceMetadata metadata) {
        super(callback, request, rpcContext, classLoader, executor, invocationStat, metadata);
    }

    @Override
    public void onResponse(Object appResponse) {

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        SofaResponse response = null;
        try {
            // Installs the class loader captured when the call was sent, so code run by the
            // callback sees the caller's class loader rather than the callback thread's.
            Thread.currentThread().setContextClassLoader(classLoader);
            // HSF responses are converted; any other object must already be a SofaResponse.
            if (appResponse instanceof HSFResponse) {
                response = ((HSFResponse) appResponse).convertSofaResponse();
            } else {
                response = (SofaResponse) appResponse;
            }
            // The parent adapter sees the converted response before the tracer context is restored
            // and the callback runs.
            super.onResponse(response);
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            // 复原rpcTracer上下文
            Object appResp = response.getAppResponse();
            if (rpcContext != null) {
                // Puts the sending thread's tracer state back on this thread, so the receive is
                // logged under the original call.
                AbstractLogContext.set(rpcContext);
            }
            if (callback instanceof SofaResponseCallback) { // 使用老的接口
                SofaResponseCallback trCallback = (SofaResponseCallback) callback;
                // Three outcomes are told apart. An error response is wrapped in an HSFException
                // and reported as an unknown error with status 02. A Throwable result is reported
                // as a business error with status 01, and a normal result is logged with status
                // 00.
                if (response.isError()) { // 如果有错误
                    HSFException HSFException = new HSFException(response.getErrorMsg(), response.getErrorMsg());
                    // The error report names the current app for error responses but the caller
                    // app for business exceptions below. When there is no log context, an empty
                    // string is used instead.
                    rpcTracer.reportClientError(request.getMethodArgSigs(),
                            HSFException,
                            RpcErrorType.UNKNOWN_ERROR,
                            rpcContext == null ? "" : rpcContext.getCurrentApp());
                    rpcTracer.clientRecv("02");
                    trCallback.onHSFException(HSFException, actionName);
                } else {
                    if (appResp instanceof Throwable) { // 如果结果是异常，业务异常
                        rpcTracer.reportClientError(request.getMethodArgSigs(),
                                (Throwable) appResp,
                                RpcErrorType.BIZ_ERROR,
                                rpcContext == null ? "" : rpcContext.getCallerApp());
                        rpcTracer.clientRecv("01");
                        trCallback.onAppException((Throwable) appResp, actionName);
                    } else { // 业务正常返回
                        rpcTracer.clientRecv("00");
                        trCallback.onAppResponse(appResp, actionName);
                    }
                }
            } else if (callback instanceof SofaTrResponseCallback) { // 使用新的接口
                // Uses the same three-way split as above, but each callback method also receives
                // an HSF request rebuilt from the original, which needs the request to be a
                // SofaRequest.
                SofaTrResponseCallback trCallback = (SofaTrResponseCallback) callback;
                if (response.isError()) { // 如果有错误
                    HSFException HSFException = new HSFException(response.getErrorMsg(), response.getErrorMsg());
                    rpcTracer.reportClientError(request.getMethodArgSigs(),
                            HSFException,
                            RpcErrorType.UNKNOWN_ERROR,
                            rpcContext == null ? "" : rpcContext.getCurrentApp());
                    rpcTracer.clientRecv("02");
                    trCallback.onHSFException(HSFException, actionName, SofaHSFRequest.create((SofaRequest) request));
                } else {
                    if (appResp instanceof Throwable) {
                        rpcTracer.reportClientError(request.getMethodArgSigs(),
                                (Throwable) appResp,
                                RpcErrorType.BIZ_ERROR,
                                rpcContext == null ? "" : rpcContext.getCallerApp());
                        rpcTracer.clientRecv("01");
                        trCallback.onAppException((Throwable) appResp, actionName, SofaHSFRequest.create((SofaRequest) request));
                    } else {
                        rpcTracer.clientRecv("00");
                        trCallback.onAppResponse(appResp, actionName, SofaHSFRequest.create((SofaRequest) request));
                    }
                }
            }
        } finally {
            // Restores the callback thread's own class loader even if the callback throws.
            Thread.currentThread().setContextClassLoader(cl);
        }

    }

    @Override
    public void onException(Throwable ex) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            super.onException(ex);
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            // 复原rpcTracer上下文
            if (rpcContext != null) {
                AbstractLogContext.set(rpcContext);
            }
            // Unlike onResponse, status 02 is recorded for every exception whatever the callback
            // type. The exception reaches the callback wrapped in an HSFException that keeps its
            // message and cause.
            rpcTracer.clientRecv("02");
            if (callback instanceof SofaResponseCallback) { // 使用老的接口
                ((SofaResponseCallback) callback).onHSFException(new HSFException(ex.getMessage(), ex), actionName);
            } else if (callback instanceof SofaTrResponseCallback) {
                ((SofaTrResponseCallback) callback).onHSFException(new HSFException(ex.getMessage(), ex), actionName, SofaHSFRequest.create((SofaRequest) request));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
}
