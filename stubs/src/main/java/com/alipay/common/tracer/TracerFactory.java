/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer;

import com.alipay.common.tracer.tracer.Rpc2JvmTracer;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.tracer.SofaRestTracer;

public class TracerFactory {

    private static final RpcTracer     RPC_TRACER      = new RpcTracer();
    private static final Rpc2JvmTracer RPC2JVM_TRACER  = new Rpc2JvmTracer();
    private static final SofaRestTracer SOFA_REST_TRACER = new SofaRestTracer();

    public static RpcTracer getRpcTracer() {
        return RPC_TRACER;
    }

    public static Rpc2JvmTracer getRpc2JvmTracer() {
        return RPC2JVM_TRACER;
    }

    public static SofaRestTracer getSofaRestTracer() {
        return SOFA_REST_TRACER;
    }
}
