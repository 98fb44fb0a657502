package com.alipay.sofa.sofamq.api;

import io.openmessaging.api.Message;
import io.openmessaging.api.MessageBuilder;
import io.openmessaging.api.SendCallback;
import io.openmessaging.api.SendResult;
import io.openmessaging.api.TransactionalResult;

import java.util.concurrent.ExecutorService;

/**
 * SofaMQ's producer.
 *
 */
public interface Producer<T> {

    /**
     * Send message to the default topic.
     *
     * @param message The message to send
     * @return the send result
     */
    SendResult send(final Message message);

    /**
     * Send message in one-way mode.
     *
     * @param message The message to send
     */
    void sendOneway(Message message);

    /**
     * Send message to the default topic With Async.
     *
     * @param message The message to send
     * @param callback The message callback
     */
    void sendAsync(Message message, SendCallback callback);

    /**
     * Set callbackExecutor for aysnc send handle
     *
     * @param es thread pool
     */
    void setCallbackExecutor(ExecutorService es);

    /**
     * Synchronous send like send(Message), with a sharding key passed along with the message.
     * Returns the broker's send result.
     */
    SendResult send(Message message, String shardingKey);

    /**
     * Send a transactional half message.
     *
     * @param message The message to send
     * @return the transactional result
     */
    TransactionalResult prepare(Message message);

    /**
     * Create a message builder.
     *
     * @return message builder
     */
    MessageBuilder<T> messageBuilder();
}
