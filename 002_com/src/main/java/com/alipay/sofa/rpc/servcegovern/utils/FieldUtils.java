package com.alipay.sofa.rpc.servcegovern.utils;

/**
 * 字段
 */
public class FieldUtils {

    /**
     * 当前请求方法
     */
    public static final String METHOD = "method";

}
