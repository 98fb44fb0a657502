/*
 * Starts the shared HTTP transport when an application-started runtime event arrives outside
 * multi-deploy mode. handleEvent passes the event's context to doHandleEvent, which takes a lock
 * and checks whether WS is enabled for that application. On first use it fetches the transport
 * from Guice, gives it the application's name and configuration map, starts it, and marks the
 * listener initialized.
 */
package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.ws.service.HttpTransportService;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

public class JettyHttpTransportStartListener implements SofaRuntimeEventListener {
    private static final Log LOGGER             = LogFactory
                                                    .getLog(JettyHttpTransportStartListener.class);

    /**
     * Read and written only inside the synchronized block. Once set, later events, including those
     * for other applications, do not start the transport again.
     */
    private volatile boolean isInit             = false;
    private final Object     monitor            = new Object();

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext);
    }

    /**
     * Starts the transport for the given application; the multi-deploy listener calls it once
     * every application has started.
     */
    protected void doHandleEvent(SofaRuntimeContext sofaRuntimeContext) {

        String appName = sofaRuntimeContext.getAppName();

        synchronized (monitor) {
            // The WS check runs on every call before isInit, so a disabled application only logs
            // and returns.
            if (!AlipayConfigUtil.isWsOpen(appName)) {
                LOGGER.i(AlipayLogCodes.INFO_WS_OPEN_FALSE);
                return;
            }

            if (!isInit) {
                HttpTransportService httpTransportService = GuiceSingleton.getGuice()
                    .getInstance(HttpTransportService.class);

                httpTransportService.setAppName(sofaRuntimeContext.getAppName());

                httpTransportService.setProperties(sofaRuntimeContext.getAppConfiguration()
                    .getConfig());

                httpTransportService.start();
                // 打印日志，表示开始ws server
                LOGGER.i(AlipayLogCodes.INFO_WS_SERVER_STARTUP);

                // Set only after start returns. If start throws, the flag stays false and the next
                // event tries again.
                isInit = true;
            }

        }
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // with several applications the multi-deploy listener starts it once all have started
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public int getOrder() {
        return 1000;
    }
}
