/* Stand-in for the modified message-queue client's concurrent consume context: the public one plus the hook context of the
 * delivery and confirmConsume, with which an asynchronous listener reports its result once it has one. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConsumeConcurrentlyContext extends PublicConsumeConcurrentlyContext {

    private final ConsumeMessageContext       consumeMessageContext;

    private final CountDownLatch              confirmed = new CountDownLatch(1);

    private volatile ConsumeConcurrentlyStatus status;

    public ConsumeConcurrentlyContext(ConsumeMessageContext consumeMessageContext) {
        super(consumeMessageContext.getMq());
        this.consumeMessageContext = consumeMessageContext;
    }

    public ConsumeMessageContext getConsumeMessageContext() {
        return consumeMessageContext;
    }

    /**
     * The first confirmation counts; later ones are ignored.
     */
    public void confirmConsume(ConsumeConcurrentlyStatus status) {
        if (confirmed.getCount() > 0) {
            this.status = status;
            confirmed.countDown();
        }
    }

    /**
     * Waits for confirmConsume; without one in time the delivery is consumed again later.
     */
    public ConsumeConcurrentlyStatus awaitConfirm(long timeout, TimeUnit unit) throws InterruptedException {
        if (!confirmed.await(timeout, unit) || status == null) {
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        return status;
    }
}
