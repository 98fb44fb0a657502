/* Stand-in for the RPC core's thread holder of the tracer context of the service call being served. */
package com.alipay.sofa.rpc.api.context;

public class RpcContextManager {

    private static final ThreadLocal<Object> SERVICE_CONTEXT = new ThreadLocal<Object>();

    private static final ThreadLocal<Object> REFERENCE_CONTEXT = new ThreadLocal<Object>();

    public static void setServiceContext(Object context) {
        SERVICE_CONTEXT.set(context);
    }

    public static Object lastServiceContext() {
        return SERVICE_CONTEXT.get();
    }

    public static void setReferenceContext(Object context) {
        REFERENCE_CONTEXT.set(context);
    }

    public static Object lastReferenceContext() {
        return REFERENCE_CONTEXT.get();
    }
}
