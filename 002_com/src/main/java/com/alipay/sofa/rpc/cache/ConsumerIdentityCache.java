/*
 * Holds a single identity reference in a volatile field, so a write on one thread is seen by
 * readers on others. clearIdentity sets it back to null.
 */
package com.alipay.sofa.rpc.cache;

import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;

/**
 * 消费者当前的身份凭证
 */
public class ConsumerIdentityCache {

    private volatile ConsumerIdentity identity;

    public ConsumerIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(ConsumerIdentity identity) {
        this.identity = identity;
    }

    public void clearIdentity() {
        this.identity = null;
    }
}
