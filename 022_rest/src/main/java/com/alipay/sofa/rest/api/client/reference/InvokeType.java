package com.alipay.sofa.rest.api.client.reference;

/**
 * rest呼叫方式
 * 
 */
public enum InvokeType {

    /**
     * 同步呼叫
     */
    SYNC, 
    /**
     * 异步呼叫
     */
    FUTURE;
}
