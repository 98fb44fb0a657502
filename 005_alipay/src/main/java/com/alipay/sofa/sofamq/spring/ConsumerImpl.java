/*
 * Adapts an openmessaging Consumer to the sofamq Consumer interface. Each of the four subscribe
 * overloads, taking a sync or async listener with either a tag expression or a MessageSelector, is
 * forwarded unchanged to the wrapped instance. BeanParser injects it into @MessageConsumer fields
 * that are neither orderly nor site broadcasting.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.Consumer;

import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.MessageSelector;

public class ConsumerImpl implements Consumer {

    /**
     * The wrapped consumer is set once at construction. If it is null, the first subscribe call
     * throws NullPointerException.
     */
    private io.openmessaging.api.Consumer inner;

    public ConsumerImpl(io.openmessaging.api.Consumer inner) {
        this.inner = inner;
    }

    /**
     * No argument checks are added, so null topics or listeners behave as the wrapped consumer
     * defines.
     */
    @Override
    public <T> void subscribe(String topic, String subExpression,
                              GenericMessageListener<T> listener) {
        inner.subscribe(topic, subExpression, listener);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector,
                              GenericMessageListener<T> listener) {
        inner.subscribe(topic, selector, listener);
    }

    @Override
    public <T> void subscribe(String topic, String subExpression,
                              AsyncGenericMessageListener<T> listener) {
        inner.subscribe(topic, subExpression, listener);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector,
                              AsyncGenericMessageListener<T> listener) {
        inner.subscribe(topic, selector, listener);
    }
}
