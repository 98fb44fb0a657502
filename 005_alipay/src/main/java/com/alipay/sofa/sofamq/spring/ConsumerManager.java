/*
 * Turns consumer declarations into live message consumers. Each registration is checked for a
 * repeated group and topic pair, then mapped to one consumer per group that is created on first
 * use. It is subscribed with a listener that turns a MessageProcessor or AsyncMessageProcessor
 * result into the messaging API's actions. The group's first declaration fixes its client settings
 * and whether it is ordered, and later declarations for that group must agree on message model and
 * ordering. start0 starts only the consumers already in the map when it runs, and stop0 shuts each
 * of them down.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.MessageConsumer;
import com.alipay.sofa.sofamq.com.shade.google.common.base.Objects;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;

import io.openmessaging.api.Action;
import io.openmessaging.api.Admin;
import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.Consumer;
import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.MessageConsumeContext;
import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.OMS;
import io.openmessaging.api.OMSResponseStatus;
import io.openmessaging.api.exception.OMSUnsupportException;
import io.openmessaging.api.order.GenericMessageOrderListener;
import io.openmessaging.api.order.OrderAction;
import io.openmessaging.api.order.OrderConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConsumerManager extends AbstractComponent {

    /**
     * Keys of the form group:topic already subscribed, used by checkSubscription to refuse a
     * second subscription of the same group to the same topic.
     */
    private Set<String>                subscriptions        = new HashSet<>();

    //group -> default MessageConsumer
    private Map<String, MessageConsumer> baseConfigs          = new HashMap<>();

    //group -> consumer
    private Map<String, Admin>     consumers                    = new HashMap<>();

    /**
     * Endpoint and schema registry URL are only passed on to the OMS builder when newConsumer
     * creates a client.
     */
    private String                     endpoint;

    private String                     schemaRegistryUrl;

    /**
     * No client is created here; consumers appear lazily, one per group, on the first registration
     * for that group.
     */
    public ConsumerManager(String endpoint, String schemaRegistryUrl) {
        this.endpoint = endpoint;
        this.schemaRegistryUrl = schemaRegistryUrl;
    }

    /**
     * Subscribes a synchronous processor to the declared topic: the group's consumer is looked up
     * or created, the filter becomes a selector, and the processor's boolean result decides
     * whether the message is acknowledged or held back.
     */
    public synchronized void registerMessageProcessor(
                                                      MessageConsumer messageConsumer,
                                                      final Class<?> payload,
                                                      final MessageProcessor messageProcessor) {

        // Runs first, so a repeated group and topic pair is refused before any consumer is created
        // or subscribed.
        checkSubscription(messageConsumer);

        // Besides finding the client, this enforces that the declaration matches the group's
        // earlier message model and ordering, which is what keeps the cast below to Consumer or
        // OrderConsumer in line with the client newConsumer built.
        Admin consumer = getMessageConsumer(messageConsumer); //TODO: Do we need a mapping from messageConsumer to consumer instance?
       
        final MessageSelector selector = processMessageSelector(messageConsumer);

        // A null or blank topic stops registration with IllegalArgumentException before any
        // subscribe call.
        if (StringUtils.isBlank(messageConsumer.topic())){
            throw new IllegalArgumentException(String.format("MessageConsumer[%s]'s topic is empty", messageConsumer));
        }

        if (!messageConsumer.orderly()) {
            ((Consumer) consumer).subscribe(messageConsumer.topic(), selector, new GenericMessageListener() {
                @Override
                public Class payloadClass() {
                    return payload;
                }

                @Override
                public Action consume(GenericMessage message, MessageConsumeContext context) {
                    // true commits the message; false returns ReconsumeLater so the message is
                    // delivered again later.
                    return messageProcessor.process(message, context) ? Action.CommitMessage : Action.ReconsumeLater;
                }
            });
        } else {
            ((OrderConsumer) consumer).subscribe(messageConsumer.topic(), selector, new GenericMessageOrderListener() {
                @Override
                public Class payloadClass() {
                    return payload;
                }

                @Override
                public OrderAction consume(GenericMessage message, MessageConsumeContext context) {
                    // In the ordered path false maps to Suspend rather than ReconsumeLater,
                    // holding the message back instead of committing it.
                    return messageProcessor.process(message, context) ? OrderAction.Success : OrderAction.Suspend;
                }
            });
        }
    }

    /**
     * Asynchronous variant, allowed only for non-ordered consumers; the listener returns nothing,
     * so finishing the message is left to the processor through the AsyncConsumeContext it
     * receives.
     */
    public synchronized void registerAsyncMessageProcessor(
                                                           MessageConsumer messageConsumer,
                                                           final Class<?> payload,
                                                           final AsyncMessageProcessor<?> messageProcessor) {
        // Checked before checkSubscription, so an ordered declaration is refused without recording
        // its group and topic pair.
        if (messageConsumer.orderly()) {
            throw new OMSUnsupportException(OMSResponseStatus.STATUS_1101.getStatusCode(),
                "Unsupported async type of message listener for order consumer");
        }
        checkSubscription(messageConsumer);

        Admin consumer = getMessageConsumer(messageConsumer);
        final MessageSelector selector = processMessageSelector(messageConsumer);
        ((Consumer) consumer).subscribe(messageConsumer.topic(), selector, new AsyncGenericMessageListener() {
            @Override
            public Class payloadClass() {
                return payload;
            }

            @Override
            public void consume(GenericMessage message, AsyncConsumeContext context) {
                messageProcessor.process(message, context);
            }
        });

    }

    /**
     * Records the group:topic key or throws IllegalArgumentException if it is already present; for
     * example two declarations both using group g and topic t give key g:t twice, and the second
     * registration fails.
     */
    private void checkSubscription(MessageConsumer messageConsumer) {
        String group = messageConsumer.group();
        String subscription = String.format("%s:%s", group, messageConsumer.topic());
        if (subscriptions.contains(subscription)){
            throw new IllegalArgumentException(String.format("Consumer[%s] subscribe topic[%s] multiple times", group, messageConsumer.topic()));
        }
        subscriptions.add(subscription);
    }

    /**
     * Returns the single client for the declaration's group, building it from this declaration's
     * settings the first time the group is seen. Settings such as thread count or retry times from
     * later declarations of the same group are ignored; only message model and ordering are
     * checked against them.
     */
    public Admin getMessageConsumer(MessageConsumer messageConsumer) {
        String group = messageConsumer.group();
        // Objects.equal treats two null message models as equal, so only a real difference in
        // model is refused.
        if (baseConfigs.containsKey(messageConsumer.group())){
            MessageConsumer base = baseConfigs.get(messageConsumer.group());
            if (!Objects.equal(base.messageModel(), messageConsumer.messageModel())){
                throw new IllegalArgumentException(String.format("Consumer[%s] set with different message model",group));
            }
            // For example, group g declared first as orderly and then as non-orderly throws here,
            // since one client cannot be both an OrderConsumer and a Consumer.
            if (base.orderly() != messageConsumer.orderly()){
                throw new IllegalArgumentException(String.format("Consumer[%s] can only be non-orderly or orderly", group));
            }
        }

        // Overwritten on every accepted call; since each accepted declaration agreed on model and
        // ordering, the values compared next time stay the same.
        baseConfigs.put(group, messageConsumer);

        Admin consumer = consumers.get(group);

        if (consumer == null) {
            // Numbers and booleans are stored in string form, e.g. a consumeThreadNumber of 20
            // becomes "20"; Properties rejects null values, so a null message model or ldcSubMode
            // fails here with NullPointerException.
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

            // siteMessageEnv is added only for the SITE_BROADCASTING model, matched
            // case-sensitively; no other model carries it.
            if (StringUtils.equals(messageModel, "SITE_BROADCASTING")){
                properties.setProperty("siteMessageEnv", messageConsumer.siteMessageEnv());
            }

            // The ordering flag of this first declaration decides whether an ordered or a plain
            // client is built for the whole group.
            consumer = newConsumer(properties, messageConsumer.orderly());
            consumers.put(group, consumer);
        }

        return consumer;
    }

    /**
     * A filterType of exactly TAG (case-sensitive) builds a tag selector; any other value, null
     * included, treats the filter as an SQL expression.
     */
    final MessageSelector processMessageSelector(MessageConsumer messageConsumer) {
        final MessageSelector selector;
        if ("TAG".equals(messageConsumer.filterType())) {
            selector = MessageSelector.byTag(messageConsumer.filter());
        } else {
            selector = MessageSelector.bySql(messageConsumer.filter());
        }
        return selector;
    }

    /**
     * Builds a fresh OMS client on each call with the sofamq driver and this manager's endpoint
     * and schema registry URL; subclasses can override it to supply another client.
     */
    protected Admin newConsumer(Properties properties, boolean orderly) {
        if (orderly)
            return OMS.builder().driver("sofamq").endpoint(endpoint).schemaRegistryUrl(schemaRegistryUrl).build().createOrderedConsumer(properties);
        else
            return OMS.builder().driver("sofamq").endpoint(endpoint).schemaRegistryUrl(schemaRegistryUrl).build().createConsumer(properties);
    }

    /**
     * Starts each consumer created so far; a consumer created by a later registration is not
     * started by this call.
     */
    @Override
    protected void start0() {
        for (Admin consumer : consumers.values()) {
            consumer.start();
        }
    }

    /**
     * Shuts down each consumer in the map; the map and the subscription keys are kept.
     */
    @Override
    protected void stop0() {
        for (Admin consumer : consumers.values()) {
            consumer.shutdown();
        }
    }

}
