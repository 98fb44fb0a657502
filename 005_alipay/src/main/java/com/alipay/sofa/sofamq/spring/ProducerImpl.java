/*
 * Topic-bound view over a shared SofaMQProducer. Construction validates the payload class against
 * the topic's write schema, and each send path first requires a schema id on the message unless
 * the payload is raw bytes. messageBuilder presets this view's topic, while the actual sending,
 * callbacks and transactions are all handled by the shared producer.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.Producer;

import io.openmessaging.api.Message;
import io.openmessaging.api.MessageBuilder;
import io.openmessaging.api.OMSResponseStatus;
import io.openmessaging.api.SendCallback;
import io.openmessaging.api.SendResult;
import io.openmessaging.api.TransactionalResult;
import io.openmessaging.api.exception.OMSMessageFormatException;

import java.util.concurrent.ExecutorService;

public class ProducerImpl<T> implements Producer<T> {

    /**
     * Shared with other views for the same group, so setCallbackExecutor is handed to this shared
     * object rather than kept per view.
     */
    private SofaMQProducer producer;

    private String topic;

    private Class<?> payloadClass;

    public ProducerImpl(SofaMQProducer producer, String topic, Class<?> payload) {
        this.producer = producer;
        this.topic = topic;
        this.payloadClass = payload;
        // Schema validation of the payload class happens once, here, not on each send.
        producer.validateWriteSchema(topic, payload);
    }

    @Override
    public SendResult send(Message message) {
        checkMessageWithSchema(message);
        return producer.send(message);
    }

    @Override
    public void sendOneway(Message message) {
        checkMessageWithSchema(message);
        producer.sendOneway(message);
    }

    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        checkMessageWithSchema(message);
        producer.sendAsync(message, sendCallback);
    }

    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        producer.setCallbackExecutor(callbackExecutor);
    }

    @Override
    public SendResult send(Message message, String shardingKey) {
        checkMessageWithSchema(message);
        return producer.send(message, shardingKey);
    }

    @Override
    public TransactionalResult prepare(Message message) {
        checkMessageWithSchema(message);
        return producer.prepare(message);
    }

    @Override
    public MessageBuilder<T> messageBuilder() {
        return producer.messageBuilder().withTopic(topic);
    }

    /**
     * A raw byte[] payload skips the check; any other payload class needs the __SCHEMA.ID system
     * property on the message, otherwise OMSMessageFormatException with STATUS_1418 is thrown
     * before anything is sent.
     */
    public void checkMessageWithSchema(Message message) {
        if (byte[].class.equals(payloadClass)) {
            return;
        }

        String schemaId = message.getSystemProperties("__SCHEMA.ID");
        if (schemaId == null) {
            throw new OMSMessageFormatException(
                OMSResponseStatus.STATUS_1418.getStatusCode(),
                "[MESSAGE_SCHEMA_MISSING]");
        }
    }
}
