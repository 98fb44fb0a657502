/*
 * Builds and tracks one shared consumer per consumer group, then subscribes that consumer to
 * topics with listeners that turn a processor's result into a broker action. Each registration
 * first reserves a group-and-topic pair, then fetches or creates the group's consumer, then builds
 * a tag or SQL selector and subscribes. The maps of consumers, group settings and subscriptions
 * are filled only by registration and are later used by start, stop and the health check. The
 * consumers only start when start0 runs, after registration.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.MessageConsumer;
import com.alipay.sofa.sofamq.com.shade.google.common.base.Objects;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.utils.ThreadUtils;
import com.alipay.sofa.sofamq.spring.async.AsyncConsumerImpl;

import io.openmessaging.api.Action;
import io.openmessaging.api.Admin;
import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.MessageConsumeContext;
import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.OMS;
import io.openmessaging.api.OMSResponseStatus;
import io.openmessaging.api.exception.OMSUnsupportException;
import io.openmessaging.api.order.GenericMessageOrderListener;
import io.openmessaging.api.order.OrderAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The first MessageConsumer seen for a group sets the properties its shared consumer is built
 * with.
 */
public class ConsumerManager extends AbstractComponent {
    /**
     * Keyed by group name; holds one consumer per group that start0, stop0 and awaitHealthy all
     * walk over.
     */
    private final Map<String, AsyncConsumerImpl> asyncConsumers = new HashMap<String, AsyncConsumerImpl>();
    /**
     * Entries are "group:topic" strings, used to reject a second subscription of the same group to
     * the same topic.
     */
    private Set<String> subscriptions = new HashSet<>();
    /**
     * Holds the latest MessageConsumer per group, kept so later registrations can be checked
     * against its message model and orderly flag.
     */
    private Map<String, MessageConsumer> baseConfigs = new HashMap<>();

    private String endpoint;
    private String schemaRegistryUrl;

    public ConsumerManager(String endpoint, String schemaRegistryUrl) {
        this.endpoint = endpoint;
        this.schemaRegistryUrl = schemaRegistryUrl;
    }

    /**
     * Synchronized so the check-then-add steps on the shared maps and set run under the instance
     * lock. For a non-orderly consumer, a processor result of true commits the message and false
     * asks for later redelivery. For an orderly one, true gives Success and false gives Suspend.
     */
    public synchronized void registerMessageProcessor(final MessageConsumer messageConsumer,
                                                      final Class<?> payload,
                                                      final MessageProcessor messageProcessor) {
        checkSubscription(messageConsumer);

        final Admin consumer = getMessageConsumer(messageConsumer);
        MessageSelector selector = processMessageSelector(messageConsumer);
        if (StringUtils.isBlank(messageConsumer.topic())) {
            throw new IllegalArgumentException(String.format("SOFAMQ-01-00020: MessageConsumer[%s]'s topic is empty", messageConsumer));
        }
        if (!messageConsumer.orderly()) {
            ((AsyncConsumerImpl) consumer).subscribe(messageConsumer.topic(), selector, new GenericMessageListener() {
                @Override
                public Class payloadClass() {
                    return payload;
                }

                @Override
                public Action consume(GenericMessage message, MessageConsumeContext context) {
                    return messageProcessor.process(message, context) ? Action.CommitMessage
                            : Action.ReconsumeLater;
                }

            });
        } else {
            ((AsyncConsumerImpl) consumer).subscribe(messageConsumer.topic(), selector, new GenericMessageOrderListener() {
                @Override
                public Class payloadClass() {
                    return payload;
                }

                @Override
                public OrderAction consume(GenericMessage message, MessageConsumeContext context) {
                    return messageProcessor.process(message, context) ? OrderAction.Success
                            : OrderAction.Suspend;
                }
            });
        }

    }

    /**
     * Orderly consumers are rejected before checkSubscription runs, so a rejected call leaves no
     * subscription key behind. The listener returns nothing, so finishing each message is left to
     * the processor through the async context it receives.
     */
    public synchronized void registerAsyncMessageProcessor(final MessageConsumer messageConsumer,
                                                           final Class<?> payload,
                                                           final AsyncMessageProcessor<?> messageProcessor) {
        if (messageConsumer.orderly()) {
            throw new OMSUnsupportException(OMSResponseStatus.STATUS_1101.getStatusCode(), "SOFAMQ-01-00021: Unsupported async type of message listener for order consumer");
        }
        checkSubscription(messageConsumer);

        final Admin consumer = getMessageConsumer(messageConsumer);
        MessageSelector selector = processMessageSelector(messageConsumer);

        ((AsyncConsumerImpl) consumer).subscribe(messageConsumer.topic(), selector, new AsyncGenericMessageListener() {
            @Override
            public Class payloadClass() {
                return payload;
            }

            @Override
            public void consume(GenericMessage message, AsyncConsumeContext context) {
                ((AsyncMessageProcessor<Object>)messageProcessor).process(message, context);
            }
        });

    }

    /**
     * Example: group "G1" with topic "orders" gives the key "G1:orders", and registering that pair
     * again throws SOFAMQ-01-00022. The key stays recorded even if a later step of the same
     * registration throws.
     */
    private void checkSubscription(MessageConsumer messageConsumer) {
        String group = messageConsumer.group();
        String subscription = group + ":" + messageConsumer.topic();
        if(subscriptions.contains(subscription)) {
            throw new IllegalArgumentException(String.format("SOFAMQ-01-00022: Consumer[%s] subscribe topic[%s] multiple times", group, messageConsumer.topic()));
        }
        subscriptions.add(subscription);
    }

    /**
     * A later registration for a known group must match the stored message model and orderly flag,
     * otherwise it throws. When it matches, it replaces the stored entry. The consumer is created
     * only on the group's first call, so settings such as thread count or retries in later
     * MessageConsumers for that group are not used.
     */
    public Admin getMessageConsumer(MessageConsumer messageConsumer) {
        String group = messageConsumer.group();

        if (baseConfigs.containsKey(messageConsumer.group())) {
            MessageConsumer base = baseConfigs.get(messageConsumer.group());
            if (!Objects.equal(base.messageModel(), messageConsumer.messageModel())) {
                throw new IllegalArgumentException(String.format("SOFAMQ-01-00023: Consumer[%s] set with different message model", group));
            }
            if (base.orderly() != messageConsumer.orderly()) {
                throw new IllegalArgumentException(String.format("SOFAMQ-01-00024: Consumer[%s] can only be non-orderly or orderly", group));
            }
        }
        baseConfigs.put(group, messageConsumer);

        AsyncConsumerImpl consumer = asyncConsumers.get(group);

        if (consumer == null) {
            Properties properties = new Properties();
            String messageModel = messageConsumer.messageModel();

            properties.setProperty("groupId", messageConsumer.group());
            properties.setProperty("messageModel", messageConsumer.messageModel());
            properties.setProperty("ldcSubMode", messageConsumer.ldcSubMode());
            properties.setProperty("consumeThreadNums", Integer.toString(messageConsumer.consumeThreadNumber()));

            properties.setProperty("suspendTimeMills", Long.toString(messageConsumer.suspendTimeMills()));
            properties.setProperty("maxRetryTimes", Integer.toString(messageConsumer.maxRetryTimes()));
            properties.setProperty("consumeTimeout", Integer.toString(messageConsumer.consumeTimeoutMinutes()));

            properties.setProperty("maxCachedMessageAmount", Integer.toString(messageConsumer.maxCachedMessageAmount()));
            properties.setProperty("maxCachedMessageSizeInMiB", Integer.toString(messageConsumer.maxCachedMessageSizeInMiB()));

            properties.setProperty("enableOrderlyConsumeAccelerator", Boolean.toString(messageConsumer.enableOrderlyConsumeAccelerator()));
            properties.setProperty("elastic", Boolean.toString(messageConsumer.elastic()));

            // siteMessageEnv is passed only for the SITE_BROADCASTING model.
            if (StringUtils.equals(messageModel, "SITE_BROADCASTING")) {
                properties.setProperty("siteMessageEnv", messageConsumer.siteMessageEnv());
            }

            properties.setProperty("enableMessagePriority", Boolean.toString(messageConsumer.enablePriority()));

            consumer = new AsyncConsumerImpl(endpoint, schemaRegistryUrl, properties, messageConsumer.orderly());
            asyncConsumers.put(group, consumer);
        }

        return consumer;
    }

    final MessageSelector processMessageSelector(MessageConsumer messageConsumer) {
        MessageSelector selector;
        // The comparison is exact and case-sensitive, so "tag", null or any other filter type
        // builds an SQL selector from the filter string.
        if ("TAG".equals(messageConsumer.filterType())) {
            selector = MessageSelector.byTag(messageConsumer.filter());
        } else {
            selector = MessageSelector.bySql(messageConsumer.filter());
        }
        return selector;
    }

    protected Admin newConsumer(Properties props, boolean isOrderly) {
        if (isOrderly) {
            return OMS
                .builder()
                .driver("sofamq")
                .endpoint(endpoint)
                .schemaRegistryUrl(schemaRegistryUrl)
                .build()
                .createOrderedConsumer(props);
        } else {
            return OMS
                .builder()
                .driver("sofamq")
                .endpoint(endpoint)
                .schemaRegistryUrl(schemaRegistryUrl)
                .build()
                .createConsumer(props);
        }
    }

    @Override
    protected void start0() {
        for (AsyncConsumerImpl consumer : this.asyncConsumers.values()) {
            consumer.start();
        }
    }

    /**
     * Each group consumer is shut down first, then the executor obtained statically from
     * AsyncConsumerImpl is given up to 10 seconds to finish.
     */
    @Override
    protected void stop0() {
        for (AsyncConsumerImpl consumer : this.asyncConsumers.values()) {
            consumer.shutdown();
        }
        ThreadUtils.shutdownGracefully(AsyncConsumerImpl.getAsyncExecutor(), 10, TimeUnit.SECONDS);
    }

    /**
     * Consumers are checked one after another, each waiting up to 60 seconds, so n unready
     * consumers can block for up to n minutes. The first failure returns false without checking
     * the rest, and an empty map returns true.
     */
    public boolean awaitHealthy() {
        for (AsyncConsumerImpl asyncConsumer : asyncConsumers.values()) {
            if (!asyncConsumer.checkInitStatus(60L, TimeUnit.SECONDS)) {
                LOGGER.error("[awaitHealthy] Producer not ready, hasCause={}, props=[{}]", asyncConsumer.hasCause(), asyncConsumer.getProperties());
                return false;
            }
        }
        return true;
    }
}
