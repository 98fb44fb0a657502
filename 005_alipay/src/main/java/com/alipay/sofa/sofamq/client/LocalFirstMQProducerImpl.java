package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.producer.TopicPublishInfo;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.DefaultMQProducer;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageQueue;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.remoting.RPCHook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A producer that sends to the queues of brokers in its own cell first (a broker whose name holds the cell), in turn;
 * without such a broker, or on a retry, it picks as the plain producer does.
 */
public class LocalFirstMQProducerImpl extends DefaultMQProducerImpl {

    private final AtomicInteger index = new AtomicInteger();

    public LocalFirstMQProducerImpl(DefaultMQProducer defaultMQProducer, RPCHook rpcHook) {
        super(defaultMQProducer, rpcHook);
    }

    @Override
    public MessageQueue selectOneMessageQueue(TopicPublishInfo tpInfo, String lastBrokerName) {
        String cell = MQUtil.getLocalCell();
        if (cell != null && lastBrokerName == null) {
            List<MessageQueue> local = new ArrayList<MessageQueue>();
            for (MessageQueue mq : tpInfo.getMessageQueueList()) {
                if (mq.getBrokerName().toUpperCase().contains(cell.toUpperCase())) {
                    local.add(mq);
                }
            }
            if (!local.isEmpty()) {
                return local.get((index.getAndIncrement() & Integer.MAX_VALUE) % local.size());
            }
        }
        return super.selectOneMessageQueue(tpInfo, lastBrokerName);
    }
}
