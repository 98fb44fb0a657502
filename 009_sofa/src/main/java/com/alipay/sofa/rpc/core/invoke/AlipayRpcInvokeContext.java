package com.alipay.sofa.rpc.core.invoke;

/**
 * 包含Ldc在KV里面的code
 */
public class AlipayRpcInvokeContext extends RpcInvokeContext {
    /**
     * key of ldc info
     */
    private static final String LDCINFO = "LdcInfo";

    /**
     * 从map中获取ldc的信息
     *
     * @return 如果存在，返回，否者返回null
     */
    public static LdcInfo getLdcInfo() {
        // The cast throws ClassCastException if anything other than an LdcInfo was stored under
        // this key.
        return (LdcInfo) getContext().get(LDCINFO);
    }

    /**
     * set ldc info to map
     *
     * @param ldcInfo
     */
    public static void setLdcInfo(LdcInfo ldcInfo) {
        getContext().put(LDCINFO, ldcInfo);
    }


    /**
     * Drops the entry, so a later getLdcInfo on the same context returns null.
     */
    public static void removeLdcInfo() {
        getContext().remove(LDCINFO);
    }
}
