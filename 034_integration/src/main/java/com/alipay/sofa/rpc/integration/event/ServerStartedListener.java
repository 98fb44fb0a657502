/*
 * Reacts to server-started RPC events by putting the started thread pool under monitoring.
 * support() admits only SERVER_STARTED events; handleEvent then takes the event payload and, when
 * it is a ThreadPoolExecutor, registers it as a cloudengine resource, then as a cloudengine
 * command provider, then for metrics.
 */
package com.alipay.sofa.rpc.integration.event;

import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.event.RpcEventListener;
import com.alipay.sofa.rpc.core.util.MetricsUtil;
import com.alipay.sofa.rpc.integration.CECmdResAdapter;
import com.alipay.sofa.rpc.integration.cmd.TrThreadPoolMonitorCommandProvider;
import com.alipay.sofa.rpc.integration.resource.TrThreadPoolResMonitor;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.util.concurrent.ThreadPoolExecutor;

 public class ServerStartedListener implements RpcEventListener {

    private static final Log LOGGER = LogFactory.getLog(ServerStartedListener.class);

    @Override
    public boolean support(RpcEvent event) {
        return event.type == RpcEvent.Type.SERVER_STARTED;
    }

    @Override
    public void handleEvent(RpcEvent event) {
        Object eventObject = event.eventObject;
        if (eventObject == null) {
            // A null payload is logged under error code 04901 and the event is dropped with
            // nothing registered.
            LOGGER.e(null, "04901");
            return;
        }

        // Payloads of any other type are ignored without logging.
        if (eventObject instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) eventObject;

            // register cloudengine resource
            CECmdResAdapter.registerResource(new TrThreadPoolResMonitor(threadPool));

            // register cloudengine command
            CECmdResAdapter.registerCommand(new TrThreadPoolMonitorCommandProvider(threadPool));


            // register metrics
            MetricsUtil.registerTrThreadPoolMetrics(threadPool);
        }
    }

    @Override
    public int order() {
        return 0;
    }
}
