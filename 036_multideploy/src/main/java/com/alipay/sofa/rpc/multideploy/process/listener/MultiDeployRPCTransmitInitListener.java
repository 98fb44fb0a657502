/*
 * Defers the inherited doHandleEvent under multi-deploy until every app has started. Each started
 * event records its app name and increments a counter. The event that brings the counter up to
 * MultiDeployUtil.getApplicationCount() runs doHandleEvent per app, through TcclRunTemplate with
 * that app's class loader. When master apps are configured only they are handled; otherwise every
 * recorded app is.
 */
package com.alipay.sofa.rpc.multideploy.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.process.utils.TcclRunTemplate;
import com.alipay.sofa.rpc.process.listener.RPCTransmitInitListener;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 检测订阅服务：所有应用启动完成才会进行初始化环境传递
 */
public class MultiDeployRPCTransmitInitListener extends RPCTransmitInitListener {

    private static final Log     LOGGER            = LogFactory
                                                       .getLog(MultiDeployRPCTransmitInitListener.class);

    private volatile AtomicInteger eventReceiveCount = new AtomicInteger(0);

    /**
     * A copy-on-write list, so names can be added while another thread iterates it.
     */
    private List<String>         appNames          = new CopyOnWriteArrayList<>();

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
        // Example with 3 apps: events 1 and 2 log progress as 1/3 and 2/3, and event 3 logs that
        // all apps started and handles them.
        if (receiveCount < totalAppCount) {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_APPLICATION_STARTED_EVENT, this.getClass()
                    .getSimpleName(), event.sofaRuntimeContext.getAppName(), receiveCount,
                totalAppCount);
        } else {
            LOGGER.i(event.sofaRuntimeContext.getAppName(),
                AlipayLogCodes.INFO_RECEIVE_ALL_APPLICATION_STARTED_EVENT, this.getClass()
                    .getSimpleName(), event.sofaRuntimeContext.getAppName());

            List<String> tempAppNames = appNames;
            // Example: if A, B and C started and the masters are [A], only doHandleEvent("A")
            // runs; with no masters, all three run in arrival order.
            if (MultiDeployUtil.getMasterApps().size() > 0) {
                tempAppNames = MultiDeployUtil.getMasterApps();
            }
            for (String appName : tempAppNames) {
                // The loader is looked up by app name, with the current context class loader
                // passed as the second argument.
                new TcclRunTemplate() {
                    @Override
                    public void doRun() {
                        doHandleEvent(appName);
                    }
                }.run(SofaRuntimeAdapter.getAppClassLoader(appName, Thread.currentThread()
                    .getContextClassLoader()));
            }
        }
    }
}
