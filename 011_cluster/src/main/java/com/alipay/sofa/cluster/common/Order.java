package com.alipay.sofa.cluster.common;

/**
 * 排序接口
 *
 */
public interface Order {
    /**
     * get ordered
     *
     * @return
     */
    int getOrder();
}
