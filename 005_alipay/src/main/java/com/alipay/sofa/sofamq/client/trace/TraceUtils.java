/*
 * Builds and finishes trace records for consuming and sending messages. A start method stamps the
 * time and fills in what it can. The matching end method computes the elapsed milliseconds and
 * logs the record through its toString to "SofaMQTrace". Each end call must get the context its
 * own start returned, because cost time is measured from the start timestamp that context carries.
 */
package com.alipay.sofa.sofamq.client.trace;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.protocol.NamespaceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and closes the trace records of sends and deliveries; a closed record goes to the "SofaMQTrace" log.
 */
public class TraceUtils {

    private static final Logger TRACE = LoggerFactory.getLogger("SofaMQTrace");

    public static ConsumeMessageContext consumeMsgStart(
                                                        com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageContext rmqContext) {
        ConsumeMessageContext context = new ConsumeMessageContext();
        context.setStartTimestamp(System.currentTimeMillis());
        // A null hook context still yields a record that holds only the start time, so
        // consumeMsgEnd can still measure and log it.
        if (rmqContext != null) {
            // Namespace prefixes are stripped, so the record shows bare group and topic names.
            context.setGroup(NamespaceUtil.withoutNamespace(rmqContext.getConsumerGroup()));
            // Only the first message of a batch supplies the topic and message id. A null or empty
            // list leaves both unset.
            if (rmqContext.getMsgList() != null && !rmqContext.getMsgList().isEmpty()) {
                MessageExt msg = rmqContext.getMsgList().get(0);
                context.setTopic(NamespaceUtil.withoutNamespace(msg.getTopic()));
                context.setMsgId(msg.getMsgId());
            }
        }
        return context;
    }

    public static void consumeMsgEnd(ConsumeMessageContext context) {
        // Cost time is the current time minus the start stamp. For example, a start at 1000 ms and
        // an end at 1250 ms gives 250.
        context.setCostTime(System.currentTimeMillis() - context.getStartTimestamp());
        TRACE.info("{}", context);
    }

    public static SendMessageContext producerSendStart(Message message) {
        return new SendMessageContext(message);
    }

    public static void producerSendEnd(SendMessageContext context) {
        context.setCostTime(System.currentTimeMillis() - context.getStartTimestamp());
        TRACE.info("{}", context);
    }
}
