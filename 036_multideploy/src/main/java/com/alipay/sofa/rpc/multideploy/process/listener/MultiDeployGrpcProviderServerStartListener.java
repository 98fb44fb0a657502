/*
 * Defers the inherited doHandleEvent under multi-deploy until every app has started. The first
 * event to enter the lock saves its runtime context, and each event increments a counter. The
 * event that brings the counter up to MultiDeployUtil.getApplicationCount() runs doHandleEvent
 * once with the saved app's name, through TcclRunTemplate with that app's class loader.
 */
package com.alipay.sofa.rpc.multideploy.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.process.utils.TcclRunTemplate;
import com.alipay.sofa.rpc.process.listener.GrpcProviderServerStartListener;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 检测接口发布：所有应用启动完成才会启动服务
 */
public class MultiDeployGrpcProviderServerStartListener extends GrpcProviderServerStartListener {

    private static final Log     LOGGER                         = LogFactory
                                                                    .getLog(MultiDeployGrpcProviderServerStartListener.class);

    /**
     * Number of started events seen so far.
     */
    private final AtomicInteger  eventReceiveCount              = new AtomicInteger(0);

    /**
     * Context of the event that entered the lock first; once set, it is never replaced.
     */
    private SofaRuntimeContext   firstSofaRuntimeContext        = null;

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        // Later events find the field non-null and leave it unchanged.
        synchronized (this) {
            if (firstSofaRuntimeContext == null) {
                synchronized (this) {
                    firstSofaRuntimeContext = event.sofaRuntimeContext;
                }
            }
        }

        // The counter is incremented only after the first context is set, so the event that
        // reaches the total always finds that context non-null.
        int receiveCount = eventReceiveCount.incrementAndGet();
        int totalAppCount = MultiDeployUtil.getApplicationCount();
        // Example with 2 apps: event 1 logs progress as 1/2, and event 2 logs that all apps
        // started and triggers the handling.
        if (receiveCount < totalAppCount) {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_APPLICATION_STARTED_EVENT, this.getClass().getSimpleName(), event.sofaRuntimeContext.getAppName(), receiveCount, totalAppCount);
        } else {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_ALL_APPLICATION_STARTED_EVENT,
                  this.getClass().getSimpleName(),
                    event.sofaRuntimeContext.getAppName());
            // The app name and the class loader both come from the first app. For example, with
            // A first and C last, doHandleEvent("A")
            // runs under A's loader.
            new TcclRunTemplate() {
                @Override
                public void doRun() {
                    // Reads the saved first context, not the current event's.
                    doHandleEvent(firstSofaRuntimeContext.getAppName());
                }
            }.run(firstSofaRuntimeContext.getAppClassLoader());
        }
    }
}
