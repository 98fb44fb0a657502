/*
 * Builds random lowercase-hex trace ids and keeps the most recent one per thread. Later code on
 * the same thread, such as the error message in WebUtils.getResponse, can read it back.
 */
package com.alipay.sofa.gateway.api.internal.util;

import java.security.SecureRandom;

/**
 * 生成并记录当前线程的 traceId
 */
public class TraceUtil {

    private static final char[]              HEX     = "0123456789abcdef".toCharArray();

    private static final SecureRandom        RANDOM  = new SecureRandom();

    private static final ThreadLocal<String> TRACEID = new ThreadLocal<String>();

    /**
     * Each call replaces the thread's stored id. Length 0 gives "", and a negative length throws
     * from the array allocation.
     */
    public static String genTraceId(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = HEX[RANDOM.nextInt(HEX.length)];
        }
        String traceId = new String(chars);
        TRACEID.set(traceId);
        return traceId;
    }

    public static String getTraceId() {
        // Null on a thread that never called genTraceId.
        return TRACEID.get();
    }
}
