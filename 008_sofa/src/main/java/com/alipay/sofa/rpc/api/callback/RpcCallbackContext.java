/*
 * Holds one response callback per thread, so code on a thread can set it, read it back and remove
 * it, and no thread sees another thread's value.
 */
package com.alipay.sofa.rpc.api.callback;

import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;

/**
 * 业务异步调用标识
 */
public class RpcCallbackContext {

    private static ThreadLocal<SofaResponseCallback> callbackThreadLocal = new ThreadLocal<SofaResponseCallback>();

    public static void setSofaResponseCallback(SofaResponseCallback callback) {
        callbackThreadLocal.set(callback);
    }

    public static SofaResponseCallback getSofaResponseCallback() {
        return callbackThreadLocal.get();
    }

    public static void clear() {
        // remove drops this thread's entry, so a reused thread does not hand the old callback to
        // later calls.
        callbackThreadLocal.remove();
    }
}
