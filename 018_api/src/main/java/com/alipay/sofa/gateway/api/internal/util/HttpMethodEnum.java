/*
 * Enumerates the four HTTP methods the client sends and looks one up by name.
 */
package com.alipay.sofa.gateway.api.internal.util;

/**
 * HTTP请求方法
 */
public enum HttpMethodEnum {

    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

    private String code;

    HttpMethodEnum(String code) {
        this.code = code;
    }

    /**
     * Matching ignores case, so "post" yields POST. An unknown or null code matches nothing and
     * returns null.
     */
    public static HttpMethodEnum getByCode(String code) {
        for (HttpMethodEnum each : values()) {
            if (each.code.equalsIgnoreCase(code)) {
                return each;
            }
        }
        return null;
    }
}
