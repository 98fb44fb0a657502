/*
 * HashMap of string values whose extra put overload converts values with toString() and drops
 * nulls.
 */
package com.alipay.sofa.gateway.api.internal.util;

import java.util.HashMap;

/**
 * 值为字符串的Map，非字符串值按 toString 存入，null 值不存入
 */
public class StringHashMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Overload resolution picks HashMap's own put(String, String) when the value's static type is
     * String, so only Object-typed values pass through this filter.
     */
    public String put(String key, Object value) {
        if (value == null) {
            return null;
        }
        return super.put(key, value.toString());
    }
}
