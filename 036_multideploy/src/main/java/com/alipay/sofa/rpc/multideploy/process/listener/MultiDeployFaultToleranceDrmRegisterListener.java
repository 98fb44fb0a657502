/*
 * Defers the inherited doHandleEvent under multi-deploy until every app has started. Each
 * application-started event records its app name and increments a counter. The event that brings
 * the counter up to MultiDeployUtil.getApplicationCount() runs doHandleEvent once for each
 * recorded name, through TcclRunTemplate with that app's class loader.
 */
package com.alipay.sofa.rpc.multideploy.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.fault.tolerance.listener.FaultToleranceDrmRegisterListener;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.process.utils.TcclRunTemplate;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 故障摘除信息向DRM汇报的监听器
 */
public class MultiDeployFaultToleranceDrmRegisterListener extends
                                                         FaultToleranceDrmRegisterListener {

    private static final Log LOGGER             = LogFactory
                                                    .getLog(MultiDeployFaultToleranceDrmRegisterListener.class);

    private final AtomicInteger eventReceiveCount = new AtomicInteger(0);
    /**
     * A copy-on-write list, so names can be added while another thread iterates it.
     */
    private final List<String> appNames           = new CopyOnWriteArrayList<>();

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        // The name is added before the counter is incremented, so when any thread reads count N,
        // all N names are already in the list.
        appNames.add(event.sofaRuntimeContext.getAppName());
        int receiveCount = eventReceiveCount.incrementAndGet();
        int totalAppCount = MultiDeployUtil.getApplicationCount();
        // Example with 3 apps: the first two events log progress as 1/3 and 2/3, and the third
        // logs that all apps started and handles all three names. Any count at or above the total
        // takes the else branch.
        if (receiveCount < totalAppCount) {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_APPLICATION_STARTED_EVENT, this.getClass()
                    .getSimpleName(), event.sofaRuntimeContext.getAppName(), receiveCount,
                totalAppCount);
        } else {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_ALL_APPLICATION_STARTED_EVENT, this.getClass()
                    .getSimpleName(), event.sofaRuntimeContext.getAppName());
            // Names are handled in the order their started events arrived.
            for (String appName : appNames) {
                // The loader is looked up by app name, with the current context class loader
                // passed as the second argument.
                new TcclRunTemplate() {
                    @Override
                    public void doRun() {
                        // appName is the loop variable captured by this anonymous class.
                        doHandleEvent(appName);
                    }
                }.run(SofaRuntimeAdapter.getAppClassLoader(appName, Thread.currentThread()
                    .getContextClassLoader()));
            }
        }
    }
}
