/* Stand-in for the modified message-queue client's orderly consume context: the public one plus the hook context of the
 * delivery (group, queue, messages) that the modified client hands to its listeners for tracing. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageContext;

public class ConsumeOrderlyContext extends PublicConsumeOrderlyContext {

    private final ConsumeMessageContext consumeMessageContext;

    public ConsumeOrderlyContext(ConsumeMessageContext consumeMessageContext) {
        super(consumeMessageContext.getMq());
        this.consumeMessageContext = consumeMessageContext;
    }

    public ConsumeMessageContext getConsumeMessageContext() {
        return consumeMessageContext;
    }
}
