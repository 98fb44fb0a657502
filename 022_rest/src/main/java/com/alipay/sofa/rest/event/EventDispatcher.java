package com.alipay.sofa.rest.event;

/**
 * 事件发布者&订阅者&事件分发器定义
 *
 *
 */
public interface EventDispatcher extends EventPublisher {

    /**
     * 添加事件订阅者
     */
    void addListener(Listener listener);

    /**
     * 移除事件订阅者
     */
    void removeListener(Listener listener);
}
