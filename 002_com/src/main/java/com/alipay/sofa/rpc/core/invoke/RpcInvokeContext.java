/*
 * Deprecated wrapper that keeps the old invoke-context API in this package and forwards almost
 * every call to the newer context class. The static methods get, peek, set or remove the newer
 * class's context, and wrap it where a context is returned. Instance methods act on the wrapped
 * context held in the field. The AsyncContext accessors and the Long timeout setter work on the
 * newer class's current getContext() result instead. State therefore lives in the newer context,
 * not in the wrapper.
 */
package com.alipay.sofa.rpc.core.invoke;

import com.alipay.remoting.AsyncContext;

import java.util.Map;

@Deprecated
public class RpcInvokeContext {
    /**
     * Every instance method below forwards to this wrapped context, except the Long timeout setter
     * and the AsyncContext accessors; the no-arg constructor leaves it null.
     */
    private com.alipay.sofa.rpc.context.RpcInvokeContext rpcInvokeContext;

    @Deprecated
    public RpcInvokeContext setTimeout(Long timeout) {
        // A null timeout is ignored, so the timeout already set stays. Example: setTimeout((Long)
        // null) changes nothing.
        if (null != timeout) {
            // Narrows to int. For example, 5000L becomes 5000, and a value above Integer.MAX_VALUE
            // wraps under Java's narrowing rules.
            com.alipay.sofa.rpc.context.RpcInvokeContext.getContext().setTimeout(timeout.intValue());
        }
        return this;
    }

    // 这里保存AsyncContext，供隐式传递
    @Deprecated
    public void setAsyncContext(AsyncContext asyncContext) {
        // The value is stored under ".async_context" in the current thread's context, so
        // getAsyncContext must use the same key.
        com.alipay.sofa.rpc.context.RpcInvokeContext.getContext().put(".async_context", asyncContext);
    }

    @Deprecated
    public AsyncContext getAsyncContext() {
        // The stored object is cast back, so anything other than an AsyncContext put under this
        // key throws ClassCastException here.
        return (AsyncContext) com.alipay.sofa.rpc.context.RpcInvokeContext.getContext().get(".async_context");
    }

    @Deprecated
    public RpcInvokeContext() {
    }

    @Deprecated
    public RpcInvokeContext(com.alipay.sofa.rpc.context.RpcInvokeContext rpcInvokeContext) {
        this.rpcInvokeContext = rpcInvokeContext;
    }

    public static RpcInvokeContext getContext() {
        // Each call builds a new wrapper around the current context, so two results are different
        // objects that share the same state.
        return new RpcInvokeContext(com.alipay.sofa.rpc.context.RpcInvokeContext.getContext());
    }

    public static RpcInvokeContext peekContext() {
        com.alipay.sofa.rpc.context.RpcInvokeContext context = com.alipay.sofa.rpc.context.RpcInvokeContext.peekContext();
        // A missing underlying context gives null here and is not created.
        return context == null ? null : new RpcInvokeContext(context);
    }

    public static void removeContext() {
        com.alipay.sofa.rpc.context.RpcInvokeContext.removeContext();
    }

    public static void setContext(RpcInvokeContext context) {
        // Installs the wrapped context, so the argument must not be null; a null here throws
        // NullPointerException.
        com.alipay.sofa.rpc.context.RpcInvokeContext.setContext(context.rpcInvokeContext);
    }

    public Long getTimeout() {
        // The Integer timeout is turned into a Long, and null is kept to mean "not set".
        if (rpcInvokeContext.getTimeout() != null) {
            return rpcInvokeContext.getTimeout().longValue();
        }
        return null;
    }

    public RpcInvokeContext setTimeout(int timeout) {
        rpcInvokeContext.setTimeout(timeout);
        return this;
    }

    public void put(String key, Object value) {
        rpcInvokeContext.put(key, value);
    }

    public Object get(String key) {
        return rpcInvokeContext.get(key);
    }

    public Object remove(String key) {
        return rpcInvokeContext.remove(key);
    }

    public static boolean isBaggageEnable() {
        return com.alipay.sofa.rpc.context.RpcInvokeContext.isBaggageEnable();
    }

    public void putRequestBaggage(String key, String value) {
        rpcInvokeContext.putRequestBaggage(key, value);
    }

    public String getRequestBaggage(String key) {
        return rpcInvokeContext.getRequestBaggage(key);
    }

    public String removeRequestBaggage(String key) {
        return rpcInvokeContext.removeRequestBaggage(key);
    }

    public Map<String, String> getAllRequestBaggage() {
        return rpcInvokeContext.getAllRequestBaggage();
    }

    public void putAllRequestBaggage(Map<String, String> requestBaggage) {
        rpcInvokeContext.putAllRequestBaggage(requestBaggage);
    }

    public void putResponseBaggage(String key, String value) {
        rpcInvokeContext.putResponseBaggage(key, value);
    }

    public String getResponseBaggage(String key) {
        return rpcInvokeContext.getResponseBaggage(key);
    }

    public String removeResponseBaggage(String key) {
        return rpcInvokeContext.removeResponseBaggage(key);
    }

    public Map<String, String> getAllResponseBaggage() {
        return rpcInvokeContext.getAllResponseBaggage();
    }

    public void putAllResponseBaggage(Map<String, String> responseBaggage) {
        rpcInvokeContext.putAllResponseBaggage(responseBaggage);
    }

    public void clearRequestBaggage() {
    }

    public void clearResponseBaggage() {
    }

    public String getTargetURL() {
        return rpcInvokeContext.getTargetURL();
    }

    public RpcInvokeContext setTargetURL(String targetURL) {
        rpcInvokeContext.setTargetURL(targetURL);
        return this;
    }

    public String getTargetGroup() {
        return rpcInvokeContext.getTargetGroup();
    }

    public RpcInvokeContext setTargetGroup(String targetGroup) {
        rpcInvokeContext.setTargetGroup(targetGroup);
        return this;
    }

    public SofaResponseCallback getResponseCallback() {
        return rpcInvokeContext.getResponseCallback();
    }

    public RpcInvokeContext setResponseCallback(SofaResponseCallback responseCallback) {
        rpcInvokeContext.setResponseCallback(responseCallback);
        return this;
    }
}
