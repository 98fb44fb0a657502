/* Stand-in for the modified message-queue client's orderly listener: the public one (PublicMessageListenerOrderly) with the
 * modified client's context; DefaultMQPushConsumer hands it on to the public client. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;

import java.util.List;

public interface MessageListenerOrderly extends MessageListener {

    ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context);
}
