/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.util;


/** Whether the call on this thread is a load-test call, as the incoming trace data says. */
public class LoadTestUtil {


    private static final ThreadLocal<Boolean> LOAD_TEST = new ThreadLocal<Boolean>();

    public static boolean isLoadTestMode() {
        Boolean mark = LOAD_TEST.get();
        return mark != null && mark;
    }

    public static void setLoadTestMode(boolean loadTest) {
        LOAD_TEST.set(loadTest);
    }
}
