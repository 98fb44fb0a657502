package com.alipay.sofa.rpc.elastic.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Elastic setup when several applications share the container: it waits for the started event
 * of every application and then sets up the elastic proxy once, with the last one started.
 */
public class MultiDeployElasticProxyListener extends ElasticProxyListener {

    private final AtomicInteger eventReceiveCount = new AtomicInteger(0);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return super.support(event) && MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        if (eventReceiveCount.incrementAndGet() >= MultiDeployUtil.getApplicationCount()) {
            super.handleEvent(event);
        }
    }
}
