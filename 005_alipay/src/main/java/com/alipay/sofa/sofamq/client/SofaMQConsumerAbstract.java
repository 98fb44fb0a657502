/*
 * Builds a push consumer for one group in the constructor and ties its lifecycle to the started
 * flag inherited from the base client. The constructor needs a non-blank groupId, applies each
 * optional setting only when it is present, always registers the consume hook, and creates a trace
 * dispatcher unless tracing is switched off. The subscribe helpers turn client exceptions into
 * OMSRuntimeException, and the check helpers reject bad arguments or an incompatible payload
 * class. start starts the client consumer before the base start, and shutdown always reaches the
 * base shutdown.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.trace.dispatch.AsyncDispatcher;
import com.alipay.sofa.sofamq.client.trace.hook.DevGroupConsumeMessageHook;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.exception.MQClientException;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.exception.OMSRuntimeException;

import java.util.Properties;

/**
 * A push consumer of one group on the message-queue client, set up from the consumer properties (groupId,
 * consumeThreadNums, maxRetryTimes, consumeTimeout in minutes, maxCachedMessageAmount, maxCachedMessageSizeInMiB,
 * msgTraceSwitch). Subclasses register the listener that routes deliveries.
 */
public abstract class SofaMQConsumerAbstract extends SofaMQClientAbstract {

    private final static InternalLogger    LOGGER = ClientLoggerUtil.getClientLogger();

    protected final DefaultMQPushConsumer defaultMQPushConsumer;

    public SofaMQConsumerAbstract(Properties properties) {
        // The base constructor runs first, which sets the namespace, credentials and name server
        // address used below.
        super(properties);
        String group = properties.getProperty(PropertyKeyConst.GROUP_ID);
        // A null or blank group is refused before any client object is created.
        if (null == group || group.trim().isEmpty()) {
            throw new OMSRuntimeException("please set groupId for the consumer");
        }
        defaultMQPushConsumer = new DefaultMQPushConsumer(getNamespace(), group, new MQClientRPCHook(sessionCredentials));
        defaultMQPushConsumer.setNamesrvAddr(nameServerAddr);
        defaultMQPushConsumer.setInstanceName(buildInstanceName());
        defaultMQPushConsumer.setVipChannelEnabled(false);

        String consumeThreadNums = properties.getProperty(PropertyKeyConst.CONSUME_THREAD_NUMS);
        if (consumeThreadNums != null) {
            // A non-numeric value throws NumberFormatException out of the constructor. A value of
            // 0 or less is ignored. A positive value pins both the minimum and maximum to it, so
            // "8" gives a fixed pool of 8 threads.
            int threads = Integer.parseInt(consumeThreadNums);
            if (threads > 0) {
                defaultMQPushConsumer.setConsumeThreadMin(threads);
                defaultMQPushConsumer.setConsumeThreadMax(threads);
            }
        }
        String maxRetryTimes = properties.getProperty(PropertyKeyConst.MAX_RECONSUME_TIMES);
        if (maxRetryTimes != null) {
            // The value is handed to the client without a range check.
            defaultMQPushConsumer.setMaxReconsumeTimes(Integer.parseInt(maxRetryTimes));
        }
        String consumeTimeout = properties.getProperty(PropertyKeyConst.CONSUME_TIMEOUT);
        if (consumeTimeout != null) {
            defaultMQPushConsumer.setConsumeTimeout(Long.parseLong(consumeTimeout));
        }
        String maxCachedMessageAmount = properties.getProperty(PropertyKeyConst.MAX_CACHED_MESSAGE_AMOUNT);
        if (maxCachedMessageAmount != null) {
            // Both cache limits are per-topic thresholds of the client. A non-numeric value fails
            // construction.
            defaultMQPushConsumer.setPullThresholdForTopic(Integer.parseInt(maxCachedMessageAmount));
        }
        String maxCachedMessageSizeInMiB = properties.getProperty(PropertyKeyConst.MAX_CACHED_MESSAGE_SIZE_IN_MI_B);
        if (maxCachedMessageSizeInMiB != null) {
            defaultMQPushConsumer.setPullThresholdSizeForTopic(Integer.parseInt(maxCachedMessageSizeInMiB));
        }

        // This hook is registered whatever the trace switch says.
        defaultMQPushConsumer.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(new DevGroupConsumeMessageHook());
        // Any value other than exactly "false" enables tracing, including an absent property or
        // "FALSE".
        if (!"false".equals(properties.getProperty(PropertyKeyConst.MSG_TRACE_SWITCH))) {
            traceDispatcher = new AsyncDispatcher();
        }
    }

    @Override
    protected void updateNameServerAddr(String nsAddr) {
        defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getMQClientAPIImpl()
            .updateNameServerAddressList(nsAddr);
    }

    protected void subscribe(String topic, String subExpression) {
        try {
            defaultMQPushConsumer.subscribe(topic, subExpression);
        } catch (MQClientException e) {
            throw new OMSRuntimeException("subscribe failed: " + topic, e);
        }
    }

    protected void subscribe(String topic, MessageSelector selector) {
        try {
            // toMessageSelector comes from the base client and turns the API selector into the
            // client's own selector.
            defaultMQPushConsumer.subscribe(topic, toMessageSelector(selector));
        } catch (MQClientException e) {
            throw new OMSRuntimeException("subscribe failed: " + topic, e);
        }
    }

    public void unsubscribe(String topic) {
        defaultMQPushConsumer.unsubscribe(topic);
    }

    protected void checkSubscribeParams(String topic, Object listener) {
        if (null == topic || topic.trim().isEmpty()) {
            throw new OMSRuntimeException("topic is null");
        }
        if (null == listener) {
            throw new OMSRuntimeException("listener is null");
        }
    }

    /**
     * A payload class that the topic's schemas can not be read into is refused.
     */
    protected void checkSubscribeCompatibility(String topic, Class<?> payloadClass) {
        if (!schemaValidator.validateReadSchema(topic, payloadClass)) {
            throw new OMSRuntimeException(String.format("payload %s can not read the schema of topic %s",
                payloadClass.getName(), topic));
        }
    }

    @Override
    public void start() {
        // compareAndSet lets only the first caller start the consumer. If starting fails the flag
        // is reset so start can be tried again, and the base start runs only after the consumer is
        // up.
        if (started.compareAndSet(false, true)) {
            try {
                defaultMQPushConsumer.start();
            } catch (Exception e) {
                started.set(false);
                throw new OMSRuntimeException(e.getMessage(), e);
            }
            super.start();
            LOGGER.info("consumer {} started", defaultMQPushConsumer.getConsumerGroup());
        }
    }

    @Override
    public void shutdown() {
        // The client consumer is shut down at most once per start. super.shutdown runs on every
        // call, even when the consumer was never started.
        if (started.compareAndSet(true, false)) {
            defaultMQPushConsumer.shutdown();
        }
        super.shutdown();
    }
}
