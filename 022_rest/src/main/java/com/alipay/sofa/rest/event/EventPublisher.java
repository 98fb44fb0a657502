package com.alipay.sofa.rest.event;

/**
 * 事件发布者接口定义
 *
 */
public interface EventPublisher {

    /** 发布事件 */
    void publishEvent(Event event);

}
