/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.context;

import com.alipay.common.tracer.PenAttrKeyEnum;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLogContext {

    public static final String                    RPC_ID_SEPARATOR = ".";

    private static final ThreadLocal<AbstractLogContext> CURRENT = new ThreadLocal<AbstractLogContext>();

    private String                                traceId;
    private String                                rpcId;
    private int                                   childCount;
    private final Map<String, String>             penetrateAttributes = new HashMap<String, String>();

    public static AbstractLogContext get() {
        return CURRENT.get();
    }

    public static void set(AbstractLogContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }

    /** The rpc id of the next call this context makes: "0.1", "0.2", ... */
    public String nextChildRpcId() {
        return rpcId + RPC_ID_SEPARATOR + (++childCount);
    }

    /** Baggage that travels with the call to every service it reaches. */
    public String getPenetrateAttribute(PenAttrKeyEnum key) {
        return penetrateAttributes.get(key.getCode());
    }

    public void putPenetrateAttribute(PenAttrKeyEnum key, String value) {
        penetrateAttributes.put(key.getCode(), value);
    }
}
