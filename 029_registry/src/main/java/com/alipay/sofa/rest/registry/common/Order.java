package com.alipay.sofa.rest.registry.common;

/**
 * <pre>
 * 排序
 * </pre>
 * 
 */
public interface Order {

    /**
     * 获取排序
     * 
     * @return
     */
    int getOrder();
}
