/*
 * Builds a producer for one group in the constructor, using a subclass factory for the concrete
 * client producer, then applies the name server, timeout, LDC hook and trace settings. start and
 * shutdown follow the same started-flag pattern as the consumer: the client producer starts before
 * the base start, and the base shutdown always runs.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.trace.dispatch.AsyncDispatcher;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.DefaultMQProducer;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.MixAll;

import io.openmessaging.api.MessageBuilder;
import io.openmessaging.api.exception.OMSRuntimeException;

import java.util.Properties;

/**
 * A producer of one group (groupId) on the message-queue client, set up from the producer properties
 * (sendMsgTimeoutMills, msgTraceSwitch); in LDC mode its sends are stamped with the zone targets.
 */
public abstract class SofaMQProducerAbstract extends SofaMQClientAbstract {

    protected final DefaultMQProducer defaultMQProducer;

    protected final String            group;

    public SofaMQProducerAbstract(Properties properties) {
        super(properties);
        // Only an absent groupId falls back to the client's default producer group; an empty
        // string is used as given.
        group = properties.getProperty(PropertyKeyConst.GROUP_ID, MixAll.DEFAULT_PRODUCER_GROUP);
        // newProducer is called from this constructor, before the subclass's own fields are
        // initialized, so an implementation must not depend on them.
        defaultMQProducer = newProducer(group);
        defaultMQProducer.setNamesrvAddr(nameServerAddr);
        defaultMQProducer.setInstanceName(buildInstanceName());
        defaultMQProducer.setVipChannelEnabled(false);
        String sendMsgTimeout = properties.getProperty(PropertyKeyConst.SEND_MSG_TIMEOUT_MILLIS);
        if (sendMsgTimeout != null) {
            // A non-numeric value throws NumberFormatException out of the constructor.
            defaultMQProducer.setSendMsgTimeout(Integer.parseInt(sendMsgTimeout));
        }
        // ldc is decided by the base client. Only in that mode does every send pass through the
        // hook built from these properties.
        if (ldc) {
            defaultMQProducer.getDefaultMQProducerImpl().registerSendMessageHook(new LdcSendMessageHook(properties));
        }
        // Tracing is on unless the property is exactly "false".
        if (!"false".equals(properties.getProperty(PropertyKeyConst.MSG_TRACE_SWITCH))) {
            traceDispatcher = new AsyncDispatcher();
        }
    }

    protected abstract DefaultMQProducer newProducer(String group);

    /**
     * Raw, so that a caller may preset the topic and still take the builder as its own payload type.
     */
    public MessageBuilder messageBuilder() {
        return new MessageBuilderImpl(schemaValidator);
    }

    @Override
    protected void updateNameServerAddr(String nsAddr) {
        defaultMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl()
            .updateNameServerAddressList(nsAddr);
    }

    @Override
    public void start() {
        // Only the first caller starts the producer. On failure the flag is reset so a retry is
        // possible.
        if (started.compareAndSet(false, true)) {
            try {
                defaultMQProducer.start();
            } catch (Exception e) {
                started.set(false);
                throw new OMSRuntimeException(e.getMessage(), e);
            }
            super.start();
        }
    }

    @Override
    public void shutdown() {
        // The client producer is shut down at most once per start, while super.shutdown runs on
        // every call.
        if (started.compareAndSet(true, false)) {
            defaultMQProducer.shutdown();
        }
        super.shutdown();
    }
}
