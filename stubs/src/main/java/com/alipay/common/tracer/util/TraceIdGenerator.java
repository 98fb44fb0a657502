/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.util;

import java.util.UUID;

public class TraceIdGenerator {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
