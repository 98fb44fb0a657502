/* Stand-in for the tracer's string helpers. */
package com.alipay.common.tracer.core.utils;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
