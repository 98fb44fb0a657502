package com.alipay.sofa.rpc.servcegovern.utils;

/**
 * dataId相关参数定义
 */
public class DataIdUtils {

    /**
     *  dataId 结束标
     */
    public static final String END_TAG =  "@DEFAULT";

    /**
     * rest结束标志
     */
    public static final String END_TAG_REST = "@rest";

}
