/*
 * Sends messages through the inherited underlying producer. Each send converts the API message,
 * adds a dev group when required and wraps the call in a trace record. All four public send
 * methods go through the private send, which chooses sync, one-way or async by communication mode.
 * When a sharding key is given, it pins the message to a queue picked from the key's hash. The
 * trace record is closed either in the finally block or, for accepted async sends, in the
 * callback. Each close also reports metrics.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.client.MQUtil;
import com.alipay.sofa.sofamq.client.Metrics;
import com.alipay.sofa.sofamq.client.TransactionProducerImpl;
import com.alipay.sofa.sofamq.client.trace.SendMessageContext;
import com.alipay.sofa.sofamq.client.trace.TraceUtils;
import com.alipay.sofa.sofamq.client.util.DevGroupUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.CommunicationMode;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.MessageQueueSelector;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageQueue;

import io.openmessaging.api.Message;
import io.openmessaging.api.OnExceptionContext;
import io.openmessaging.api.Producer;
import io.openmessaging.api.SendCallback;
import io.openmessaging.api.SendResult;
import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.order.OrderProducer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

/**
 * The producer of one group that the annotated producers share: plain sends (sync, one-way, async), sharded sends
 * (one queue per sharding key, so that a key's messages stay in order) and, through the transaction producer it is,
 * half messages with their checkers.
 */
public class SofaMQProducer extends TransactionProducerImpl implements Producer, OrderProducer {

    private static final MessageQueueSelector SHARDING_SELECTOR = new MessageQueueSelector() {
        @Override
        public MessageQueue select(List<MessageQueue> mqs,
                                   com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msg,
                                   Object shardingKey) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the index is never negative.
            // For example, a hash of -7 masks to 2147483641, and with 4 queues that picks
            // 2147483641 % 4 = 1. A key keeps its queue only while the queue list keeps its size
            // and order.
            return mqs.get((shardingKey.hashCode() & Integer.MAX_VALUE) % mqs.size());
        }
    };

    public SofaMQProducer(Properties properties) {
        super(properties);
    }

    /**
     * A byte[] payload needs no schema; any other must have one registered for the topic.
     */
    public void validateWriteSchema(String topic, Class<?> payload) {
        // The check uses Class equality, so only byte[] itself is exempt; a Byte[] payload is
        // still checked.
        if (!byte[].class.equals(payload)) {
            schemaValidator.validateWriteSchema(topic, payload);
        }
    }

    @Override
    public SendResult send(Message message) {
        return send(message, CommunicationMode.SYNC, null, null);
    }

    @Override
    public void sendOneway(Message message) {
        send(message, CommunicationMode.ONEWAY, null, null);
    }

    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        send(message, CommunicationMode.ASYNC, null, sendCallback);
    }

    @Override
    public SendResult send(Message message, String shardingKey) {
        // Only this overload rejects a null or empty key, because the private send treats a null
        // key as an unsharded send.
        if (shardingKey == null || shardingKey.isEmpty()) {
            throw new OMSRuntimeException("sharding key is empty");
        }
        return send(message, CommunicationMode.SYNC, shardingKey, null);
    }

    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        // The executor is set on the shared underlying producer, so it runs the async callbacks of
        // sends made through this instance.
        defaultMQProducer.setCallbackExecutor(callbackExecutor);
    }

    private SendResult send(final Message message, CommunicationMode mode, String shardingKey,
                            final SendCallback sendCallback) {
        checkProducerServiceState(defaultMQProducer.getDefaultMQProducerImpl());
        com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgRMQ = MQUtil.msgConvert(message);
        DevGroupUtils.injectDevGroupOnDemand(msgRMQ);
        final SendMessageContext context = TraceUtils.producerSendStart(msgRMQ).setGroup(group)
            .setCommunicationMode(mode);
        // ended tells the finally block whether to close the trace. Only the async branch clears
        // it, which hands the close to the callback.
        boolean ended = true;
        try {
            switch (mode) {
                case ONEWAY:
                    defaultMQProducer.sendOneway(msgRMQ);
                    // A one-way send has no result, so null is returned and the trace closes
                    // without a send result.
                    return null;
                case ASYNC:
                    ended = false;
                    defaultMQProducer.send(msgRMQ,
                        new com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendCallback() {
                            @Override
                            public void onSuccess(
                                                  com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResult) {
                                // The trace closes before the user callback runs, so an exception
                                // thrown by that callback cannot leave the record open.
                                context.setSendResult(sendResult);
                                end(context);
                                sendCallback.onSuccess(toSendResult(message, sendResult));
                            }

                            @Override
                            public void onException(Throwable e) {
                                // A Throwable that is not an Exception, such as an Error, is
                                // wrapped so the trace context can hold it.
                                context.setException(e instanceof Exception ? (Exception) e : new Exception(e));
                                end(context);
                                OnExceptionContext exceptionContext = new OnExceptionContext();
                                exceptionContext.setTopic(message.getTopic());
                                exceptionContext.setMessageId(message.getMsgID());
                                exceptionContext.setException(new OMSRuntimeException(e.getMessage(), e));
                                sendCallback.onException(exceptionContext);
                            }
                        });
                    return null;
                default:
                    // Without a key, the producer picks the queue itself; with a key,
                    // SHARDING_SELECTOR receives the key as its argument.
                    com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResult = shardingKey == null ? defaultMQProducer
                        .send(msgRMQ) : defaultMQProducer.send(msgRMQ, SHARDING_SELECTOR, shardingKey);
                    checkSendResultRMQ(sendResult);
                    context.setSendResult(sendResult);
                    return toSendResult(message, sendResult);
            }
        } catch (OMSRuntimeException e) {
            context.setException(e);
            throw e;
        } catch (Exception e) {
            context.setException(e);
            // Setting ended here means an async send that throws before any callback still closes
            // its trace in finally.
            ended = true;
            throw new OMSRuntimeException(e.getMessage(), e);
        } finally {
            if (ended) {
                end(context);
            }
        }
    }

    /**
     * Closes a record by logging it and then passing it to metrics. Both the synchronous path and
     * the async callbacks use it.
     */
    private static void end(SendMessageContext context) {
        TraceUtils.producerSendEnd(context);
        Metrics.send(context);
    }

    private static SendResult toSendResult(Message message,
                                           com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResult) {
        // As a side effect, the broker-assigned id is written back onto the caller's message. The
        // API result is then built from that id and the message's topic.
        message.setMsgID(sendResult.getMsgId());
        SendResult result = new SendResult();
        result.setMessageId(sendResult.getMsgId());
        result.setTopic(message.getTopic());
        return result;
    }
}
