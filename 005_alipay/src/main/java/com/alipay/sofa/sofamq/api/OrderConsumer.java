package com.alipay.sofa.sofamq.api;

import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.order.GenericMessageOrderListener;

/**
 * SofaMQ's orderly consumer, only support orderly consume.
 *
 */
public interface OrderConsumer {

    /**
     * Subscribe specified topic orderly.
     *
     * @param topic {@link Message#getTopic}
     * @param subExpression subscription expression
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, String subExpression, GenericMessageOrderListener<T> listener);

    /**
     * Subscribe specified topic orderly, selecting messages by {@linkplain MessageSelector#bySql(String)}
     * or {@linkplain MessageSelector#byTag(String)}.
     *
     * @param topic {@link Message#getTopic}
     * @param selector message selector.
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, MessageSelector selector, GenericMessageOrderListener<T> listener);
}
