package com.alipay.sofa.sofamq.api;

import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.MessageSelector;

/**
 * SofaMQ's consumer.
 *
 */
public interface Consumer {

    /**
     * Subscribe specified topic.
     *
     * @param topic {@link Message#getTopic}
     * @param subExpression subscription expression
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, String subExpression, GenericMessageListener<T> listener);

    /**
     * Subscribe specified topic, selecting messages by {@linkplain MessageSelector#bySql(String)}
     * or {@linkplain MessageSelector#byTag(String)}.
     *
     * @param topic {@link Message#getTopic}
     * @param selector message selector.
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, MessageSelector selector, GenericMessageListener<T> listener);

    /**
     * Subscribe specified topic async.
     *
     * @param topic {@link Message#getTopic}
     * @param subExpression subscription expression
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, String subExpression, AsyncGenericMessageListener<T> listener);

    /**
     * Subscribe specified topic async, selecting messages by {@linkplain MessageSelector#bySql(String)}
     * or {@linkplain MessageSelector#byTag(String)}.
     *
     * @param topic {@link Message#getTopic}
     * @param selector message selector.
     * @param listener callback when messages arrive
     * @param <T> The type decoded in payload object
     */
    <T> void subscribe(String topic, MessageSelector selector, AsyncGenericMessageListener<T> listener);
}
