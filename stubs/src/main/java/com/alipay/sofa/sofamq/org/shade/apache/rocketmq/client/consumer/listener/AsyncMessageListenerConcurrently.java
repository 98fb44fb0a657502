/* Stand-in for the modified message-queue client's asynchronous concurrent listener: it returns nothing and confirms each
 * delivery later through ConsumeConcurrentlyContext.confirmConsume; DefaultMQPushConsumer hands it on to the public client. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;

import java.util.List;

public interface AsyncMessageListenerConcurrently extends MessageListener {

    void consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context);
}
