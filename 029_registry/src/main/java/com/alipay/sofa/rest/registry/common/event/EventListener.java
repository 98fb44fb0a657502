package com.alipay.sofa.rest.registry.common.event;

import java.util.EventObject;

/**
 * <pre>
 * 事件监听器
 * </pre>
 * 
 */
public interface EventListener<T extends EventObject> {

    /**
     * 支持的事件类型
     * 
     * @return
     */
    Class<T> supportsEventType();

    /**
     * 处理事件
     * 
     * @param event
     */
    void onEvent(final T event);

}
