/*
 * Null-tolerant string checks used by the network code.
 */
package com.alipay.sofa.gateway.api.internal.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return value == null || value.trim().length() == 0;
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
