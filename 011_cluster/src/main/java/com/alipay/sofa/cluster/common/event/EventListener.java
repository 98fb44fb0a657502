package com.alipay.sofa.cluster.common.event;

import java.util.EventObject;

/**
 * 扩展事件监听器
 *
 */
public interface EventListener<T extends EventObject> {

    /**
     * 指定响应的事件类型
     *
     * @return
     */
    Class<T> supportsEventType();

    /**
     * 事件响应方法
     *
     * @param object
     */
    void onEvent(T object);
}
