/*
 * Gives HSF-style callers access to a response future by delegating to SofaResponseFuture and
 * wrapping any SofaRpcException it throws in an HSFException with the same message and cause.
 * setFuture writes a raw RpcResponseFuture straight into SofaResponseFuture's static future field
 * without conversion.
 */
package com.alipay.sofa.service.hsf.tbremoting.invoke;

import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.taobao.hsf.exception.HSFException;

import java.util.concurrent.Future;

/**
 * HSF 风格的 Future 访问入口，委托给 SofaResponseFuture，
 * 并将 SofaRpcException 转换为 HSFException
 */
@Deprecated
public class HSFResponseFuture {

    /**
     * 直接将原生的 RpcResponseFuture 设置到当前线程
     */
    public static void setFuture(RpcResponseFuture future) {
        SofaResponseFuture.future.set(future);
    }

    /**
     * 获取HSF Sofa转换的Future
     */
    public static Future getFuture(boolean clear) throws HSFException {
        try {
            return SofaResponseFuture.getFuture(clear);
        } catch (SofaRpcException e) {
            // Only SofaRpcException is translated; other unchecked exceptions propagate unchanged.
            throw new HSFException(e.getMessage(), e);
        }
    }

    /**
     * 获取HSF Sofa转换的Future
     */
    public static Future getFuture() throws HSFException {
        return getFuture(false);
    }

    @Deprecated
    public static Object getResponse(long timeoutMillis, boolean clear) throws HSFException,
                                                                       InterruptedException {
        try {
            // InterruptedException is not caught here, so an interrupted wait reaches the caller
            // unwrapped.
            return SofaResponseFuture.getResponse(timeoutMillis, clear);
        } catch (SofaRpcException e) {
            throw new HSFException(e.getMessage(), e);
        }
    }
}
