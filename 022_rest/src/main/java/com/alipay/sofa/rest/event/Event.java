/*
 * Base event that carries a source object and the wall-clock time in milliseconds at which the
 * instance was constructed.
 */
package com.alipay.sofa.rest.event;

import java.util.EventObject;

/**
 * 抽象事件定义
 *
 * 各子实现类需要在自己的构造函数中对source进行防御拷贝。
 *
 */
public class Event<T> extends EventObject {

    private static final long serialVersionUID = 7099057708183571937L;

    /** 事件发生的时间戳 */
    private final long        timestamp        = System.currentTimeMillis();

    /**
     * @param source 事件源对象只读引用
     */
    public Event(T source) {
        // EventObject rejects a null source with IllegalArgumentException, so every event has a
        // source.
        super(source);
    }

    /**
     * 获取事件发生的时间戳
     */
    public final long getTimestamp() {
        return timestamp;
    }
}
