/* Stand-in for the modified message-queue client's push consumer: the public 4.8.0 consumer (PublicDefaultMQPushConsumer,
 * relocated by stubs/shaded) with the members the modified client adds: asynchronous concurrent listeners, orderly
 * listeners that get the delivery's hook context, per-topic rate limits and the orderly accelerator switch. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer;

import com.alipay.sofa.sofamq.com.shade.google.common.util.concurrent.RateLimiter;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.AsyncMessageListenerConcurrently;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.PublicConsumeConcurrentlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.PublicConsumeOrderlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.PublicMessageListenerOrderly;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageQueue;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.remoting.RPCHook;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class DefaultMQPushConsumer extends PublicDefaultMQPushConsumer {

    private final ConcurrentMap<String, RateLimiter> rates = new ConcurrentHashMap<String, RateLimiter>();

    private volatile boolean                         orderlyConsumeAccelerator;

    public DefaultMQPushConsumer(String namespace, String consumerGroup, RPCHook rpcHook) {
        super(namespace, consumerGroup, rpcHook, new AllocateMessageQueueAveragely());
    }

    /**
     * At most tps messages of the topic a second reach the listeners; 0 or less lifts the limit.
     */
    public void setRate(String topic, int tps) {
        if (tps <= 0) {
            rates.remove(topic);
        } else {
            rates.put(topic, RateLimiter.create(tps));
        }
    }

    public void setOrderlyConsumeAccelerator(boolean orderlyConsumeAccelerator) {
        this.orderlyConsumeAccelerator = orderlyConsumeAccelerator;
    }

    public boolean isOrderlyConsumeAccelerator() {
        return orderlyConsumeAccelerator;
    }

    /**
     * The listener confirms each delivery when it likes; the consume thread waits for it up to the consume timeout.
     */
    public void registerMessageListener(final AsyncMessageListenerConcurrently listener) {
        super.registerMessageListener(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, PublicConsumeConcurrentlyContext context) {
                ConsumeConcurrentlyContext asyncContext = new ConsumeConcurrentlyContext(hookContext(msgs,
                    context.getMessageQueue()));
                listener.consumeMessage(msgs, asyncContext);
                try {
                    return asyncContext.awaitConfirm(getConsumeTimeout(), TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                } finally {
                    context.setDelayLevelWhenNextConsume(asyncContext.getDelayLevelWhenNextConsume());
                    context.setAckIndex(asyncContext.getAckIndex());
                }
            }
        });
    }

    public void registerMessageListener(final MessageListenerOrderly listener) {
        super.registerMessageListener(new PublicMessageListenerOrderly() {
            @Override
            public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, PublicConsumeOrderlyContext context) {
                ConsumeOrderlyContext orderlyContext = new ConsumeOrderlyContext(hookContext(msgs,
                    context.getMessageQueue()));
                orderlyContext.setSuspendCurrentQueueTimeMillis(context.getSuspendCurrentQueueTimeMillis());
                try {
                    return listener.consumeMessage(msgs, orderlyContext);
                } finally {
                    context.setAutoCommit(orderlyContext.isAutoCommit());
                    context.setSuspendCurrentQueueTimeMillis(orderlyContext.getSuspendCurrentQueueTimeMillis());
                }
            }
        });
    }

    private ConsumeMessageContext hookContext(List<MessageExt> msgs, MessageQueue mq) {
        for (MessageExt msg : msgs) {
            RateLimiter rate = rates.get(msg.getTopic());
            if (rate != null) {
                rate.acquire();
            }
        }
        ConsumeMessageContext context = new ConsumeMessageContext();
        context.setConsumerGroup(getConsumerGroup());
        context.setNamespace(getNamespace());
        context.setMq(mq);
        context.setMsgList(msgs);
        context.setProps(new HashMap<String, String>());
        return context;
    }
}
