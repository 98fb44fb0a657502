package com.alipay.sofa.rest.event;

import java.util.EventListener;

/**
 * 事件订阅者接口定义
 *
 */
public interface Listener<E extends Event> extends EventListener {

    /**
     * 本订阅者是否支持指定事件类型
     * @param eventType 事件类型
     * @return true:支持 false:不支持
     */
    boolean supportsEventType(Class<? extends Event> eventType);

    /**
     * 处理指定类型事件
     * @param event 事件
     */
    void onEvent(E event);

}
