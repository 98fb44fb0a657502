/*
 * Waits until every application in a multi-deploy process has reported
 * RUNTIME_APPLICATION_STARTED, then creates a MultipleThreadPoolDrm and calls init on it so
 * thread-pool switches can be pushed through DRM. support accepts only that event type, and only
 * when MultiDeployUtil reports multi-deploy mode. handleEvent counts the accepted events in a
 * shared atomic counter and compares the count with the configured application count.
 */
package com.alipay.sofa.rpc.multideploy.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.process.thread.MultipleThreadPoolDrm;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.concurrent.atomic.AtomicInteger;

public class MultiDeployThreadPoolDrmRegisterListener implements
                                                     SofaRuntimeEventListener {

    private static final  Log             LOGGER            = LogFactory
                                                                .getLog(MultiDeployThreadPoolDrmRegisterListener.class);

    /** 记录收到的ApplicationStartedEvent包数量. */
    private final AtomicInteger eventReceiveCount     = new AtomicInteger(0);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        int startedCount = eventReceiveCount.incrementAndGet();
        int totalCount = MultiDeployUtil.getApplicationCount();
        // Example with getApplicationCount of 3: the first two events only log progress (1 of 3, 2
        // of 3), and the third reaches the else branch. Any later event also reaches it, because
        // the test is strictly less than.
        if (startedCount < totalCount) {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_APPLICATION_STARTED_EVENT,
                this.getClass().getSimpleName(),
                event.sofaRuntimeContext.getAppName(), startedCount, totalCount);
        } else {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_ALL_APPLICATION_STARTED_EVENT,
                this.getClass().getSimpleName(), event.sofaRuntimeContext.getAppName());
            //register a callback to listener config and drm changed.
            new MultipleThreadPoolDrm().init();
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
