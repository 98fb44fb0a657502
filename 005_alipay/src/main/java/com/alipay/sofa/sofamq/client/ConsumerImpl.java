/*
 * Push consumer that hands each delivered message to the listener registered for its topic. Each
 * subscribe overload records the topic's listener in subscribeTable, and for generic listeners
 * also a payload decoder in messageDecoders, before passing the topic and filter to the inherited
 * subscription. start installs AsyncMessageListenerImpl, which converts the message and looks up
 * its listener. It then either confirms the listener's result at once or hands async listeners a
 * commit callback, recording trace and metrics for each outcome.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.codec.MessageDecoder;
import com.alipay.sofa.sofamq.client.codec.SpecificDecoder;
import com.alipay.sofa.sofamq.client.trace.ConsumeMessageContext;
import com.alipay.sofa.sofamq.client.trace.TraceUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.AsyncMessageListenerConcurrently;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.protocol.heartbeat.MessageModel;

import io.openmessaging.api.Action;
import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.AsyncMessageListener;
import io.openmessaging.api.ConsumeContext;
import io.openmessaging.api.Consumer;
import io.openmessaging.api.GenericListener;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.Message;
import io.openmessaging.api.MessageListener;
import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.exception.OMSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConsumerImpl extends SofaMQConsumerAbstract implements Consumer {

    /**
     * Maps a topic to its listener, which is one of four listener kinds; the dispatcher picks its
     * branch by runtime type. A second subscribe to the same topic replaces the earlier listener.
     */
    protected final ConcurrentMap<String, Object> subscribeTable = new ConcurrentHashMap<String, Object>();

    /**
     * Maps a topic to its decoder and is filled only on the generic-listener path. The dispatcher
     * throws if a generic listener's topic has no entry here.
     */
    protected final ConcurrentMap<String, MessageDecoder<?>> messageDecoders = new ConcurrentHashMap<String, MessageDecoder<?>>();

    public ConsumerImpl(Properties properties) {
        super(properties);
        // postSubscriptionWhenPull defaults to false and messageModel to CLUSTERING.
        boolean postSubscriptionWhenPull = Boolean.parseBoolean(properties.getProperty("postSubscriptionWhenPull", "false"));
        defaultMQPushConsumer.setPostSubscriptionWhenPull(postSubscriptionWhenPull);

        // messageModel
        String messageModel = properties.getProperty("messageModel", MessageModel.CLUSTERING.name());
        // valueOf is case-sensitive and accepts only enum constant names such as CLUSTERING or
        // BROADCASTING; any other value throws IllegalArgumentException, so construction fails.
        defaultMQPushConsumer.setMessageModel(MessageModel.valueOf(messageModel));
    }

    @Override
    public void start() {
        // The dispatch listener is registered before the inherited start runs.
        defaultMQPushConsumer.registerMessageListener(new AsyncMessageListenerImpl());
        super.start();
    }

    @Override
    public void subscribe(final String topic, final String subExpression, final MessageListener listener) {
        checkSubscribeParams(topic, listener);
        subscribeTable.put(topic, listener);
        super.subscribe(topic, subExpression);
    }

    @Override
    public void subscribe(final String topic, final MessageSelector selector, final MessageListener listener) {
        checkSubscribeParams(topic, listener);
        subscribeTable.put(topic, listener);
        super.subscribe(topic, selector);
    }

    @Override
    public <T> void subscribe(String topic, String subExpression, GenericMessageListener<T> listener) {
        // The listener and decoder are stored first and the topic is subscribed afterwards, so the
        // dispatcher can resolve both once the subscription exists.
        subscribe(topic, (GenericListener<T>) listener);
        super.subscribe(topic, subExpression);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector, GenericMessageListener<T> listener) {
        subscribe(topic, (GenericListener<T>) listener);
        super.subscribe(topic, selector);
    }

    @Override
    public void subscribe(String topic, String subExpression, AsyncMessageListener listener) {
        checkSubscribeParams(topic, listener);
        subscribeTable.put(topic, listener);
        super.subscribe(topic, subExpression);
    }

    @Override
    public void subscribe(String topic, MessageSelector selector, AsyncMessageListener listener) {
        checkSubscribeParams(topic, listener);
        subscribeTable.put(topic, listener);
        super.subscribe(topic, selector);
    }

    @Override
    public <T> void subscribe(String topic, String subExpression, AsyncGenericMessageListener<T> listener) {
        subscribe(topic, (GenericListener<T>) listener);
        super.subscribe(topic, subExpression);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector, AsyncGenericMessageListener<T> listener) {
        subscribe(topic, (GenericListener<T>) listener);
        super.subscribe(topic, selector);
    }

    /**
     * Shared by the four generic overloads. It validates the arguments, checks the listener's
     * payload class against the topic, then stores the listener and a SpecificDecoder for that
     * class built with the inherited schemaProvider.
     */
    protected <T> void subscribe(final String topic, final GenericListener<T> listener) {
        checkSubscribeParams(topic, listener);
        Class<T> clazz = listener.payloadClass();
        checkSubscribeCompatibility(topic, clazz);
        subscribeTable.put(topic, listener);
        messageDecoders.put(topic, new SpecificDecoder<T>(clazz, schemaProvider));
    }

    @Override
    public void unsubscribe(String topic) {
        // A null topic is ignored; otherwise the listener, decoder and subscription are all
        // dropped together.
        if (null != topic) {
            subscribeTable.remove(topic);
            messageDecoders.remove(topic);
            super.unsubscribe(topic);
        }
    }

    public void setRate(String topic, int tps) {
        defaultMQPushConsumer.setRate(topic, tps);
    }

    class AsyncMessageListenerImpl implements AsyncMessageListenerConcurrently {

        @Override
        public void consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext rmqCtx) {

            // The trace status starts as reconsume-later, so if any step below throws, the finally
            // block records that status rather than success.
            ConsumeMessageContext ctx = TraceUtils.consumeMsgStart(rmqCtx.getConsumeMessageContext());
            ctx.setStatus(Constants.CONSUME_RECONSUME_LATER);

            try {
                // Only the first message of the list is handled. An empty list throws
                // IndexOutOfBoundsException, and the trace is still closed in finally.
                MessageExt msgRMQ = msgs.get(0);
                Message msg = MQUtil.msgConvert(msgRMQ);
                Map<String, String> properties = msgRMQ.getProperties();

                msg.setMsgID(msgRMQ.getMsgId());
                // When the message has a transaction id property, that id replaces the broker
                // message id that the listener sees.
                if (properties != null && properties.get(Constants.TRANSACTION_ID) != null) {
                    msg.setMsgID(properties.get(Constants.TRANSACTION_ID));
                }

                Object listener = subscribeTable.get(msg.getTopic());

                if (null == listener) {
                    throw new OMSRuntimeException("MessageListener is null");
                }

                if (listener instanceof MessageListener) { // MessageListener
                    // The returned Action is converted twice: once into the trace status and once
                    // into the status confirmed to the underlying consumer.
                    Action action = ((MessageListener) listener).consume(msg, new ConsumeContext());
                    ctx.setStatus(MQUtil.consumeStatusConvert(action));
                    rmqCtx.confirmConsume(MQUtil.statusConvert(action));
                } else if (listener instanceof GenericMessageListener) { // GenericMessageListener
                    // The decoder is looked up by topic at delivery time, and GenericMessageImpl
                    // receives the message together with it.
                    MessageDecoder messageDecoder = ConsumerImpl.this.messageDecoders.get(msg.getTopic());
                    if (messageDecoder == null) {
                        throw new OMSRuntimeException("messageDecoder is null");
                    }
                    Action action = ((GenericMessageListener) listener).consume(new GenericMessageImpl<Object>(msg, messageDecoder), new ConsumeContext());
                    ctx.setStatus(MQUtil.consumeStatusConvert(action));
                    rmqCtx.confirmConsume(MQUtil.statusConvert(action));
                } else if (listener instanceof AsyncMessageListener) { // AsyncMessageListener
                    // The context is cloned because the finally block closes ctx as soon as this
                    // method returns. The clone stays open until the listener calls commit,
                    // possibly later and on another thread. It then records the real status, marks
                    // recover and emits its own trace end and metric.
                    final ConsumeMessageContext asyncCtx = ctx.clone();
                    ((AsyncMessageListener) listener).consume(msg, new AsyncConsumeContext() {
                        @Override
                        public void commit(Action action) {
                            rmqCtx.confirmConsume(MQUtil.statusConvert(action));
                            asyncCtx.setStatus(MQUtil.consumeStatusConvert(action));
                            asyncCtx.setRecover(true);
                            TraceUtils.consumeMsgEnd(asyncCtx);
                            Metrics.consume(asyncCtx);
                        }
                    });
                    // ctx is closed with CONSUME_ASYNC, so each async message yields two trace
                    // ends: this one now and the clone's at commit.
                    ctx.setStatus(Constants.CONSUME_ASYNC);
                } else if (listener instanceof AsyncGenericMessageListener) { // AsyncGenericMessageListener
                    // Same clone-and-commit flow as the branch above, with the message wrapped for
                    // decoding; a missing decoder throws before the listener is called.
                    final ConsumeMessageContext asyncCtx = ctx.clone();
                    MessageDecoder messageDecoder = ConsumerImpl.this.messageDecoders.get(msg.getTopic());
                    if (messageDecoder == null) {
                        throw new OMSRuntimeException("messageDecoder is null");
                    }
                    ((AsyncGenericMessageListener) listener).consume(new GenericMessageImpl<Object>(msg, messageDecoder), new AsyncConsumeContext() {
                        @Override
                        public void commit(Action action) {
                            rmqCtx.confirmConsume(MQUtil.statusConvert(action));
                            asyncCtx.setStatus(MQUtil.consumeStatusConvert(action));
                            asyncCtx.setRecover(true);
                            TraceUtils.consumeMsgEnd(asyncCtx);
                            Metrics.consume(asyncCtx);
                        }
                    });
                    ctx.setStatus(Constants.CONSUME_ASYNC);
                } else {
                    // An exception thrown here or by a listener leaves the method after the
                    // finally block, without confirmConsume being called.
                    throw new OMSRuntimeException("unknown type of message listener: " + listener.getClass());
                }

            } finally {
                TraceUtils.consumeMsgEnd(ctx);
                Metrics.consume(ctx);
            }
        }
    }
}
