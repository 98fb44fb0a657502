package com.alipay.sofa.rpc.servcegovern.utils;

/**
 * 事件类型定义
 */
public class TypeUtils {

    /**
     * 系统类型
     */
    public static final String SYSTEM = "system";

}
