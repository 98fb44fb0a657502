/*
 * Adapts an OpenMessaging OrderConsumer to the sofamq OrderConsumer interface by passing both
 * subscribe forms, expression string or MessageSelector, straight to the wrapped client, with no
 * checks or state of its own.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.OrderConsumer;

import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.order.GenericMessageOrderListener;

public class OrderConsumerImpl implements OrderConsumer {
    private io.openmessaging.api.order.OrderConsumer inner;

    public OrderConsumerImpl(io.openmessaging.api.order.OrderConsumer inner) {
        this.inner = inner;
    }

    @Override
    public <T> void subscribe(String topic, String subExpression, GenericMessageOrderListener<T> listener) {
        inner.subscribe(topic, subExpression, listener);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector, GenericMessageOrderListener<T> listener) {
        inner.subscribe(topic, selector, listener);
    }
}
