/* Stand-in for the tracer's holder of the trace context. */
package com.alipay.common.tracer.core.holder;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;

public class SofaTraceContextHolder {

    private static final SofaTraceContext CONTEXT = new SofaTraceContext();

    public static SofaTraceContext getSofaTraceContext() {
        return CONTEXT;
    }
}
