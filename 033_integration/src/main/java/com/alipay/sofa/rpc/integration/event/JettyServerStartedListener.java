/*
 * Reacts to the server-started RPC event by wiring a started Jetty server into the CloudEngine
 * management console. The event carries the connector and its thread pool, from which the listener
 * builds resource monitors, a console command provider and thread pool metrics.
 */
package com.alipay.sofa.rpc.integration.event;

import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.event.RpcEventListener;
import com.alipay.sofa.rpc.core.util.MetricsWsUtil;
import com.alipay.sofa.rpc.integration.CECmdResAdapter;
import com.alipay.sofa.rpc.integration.res.Jetty6ThreadPoolCommandProvider;
import com.alipay.sofa.rpc.integration.res.Jetty6ThreadPoolResMonitor;
import com.alipay.sofa.rpc.integration.res.JettyConnectorResMonitor;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.thread.BoundedThreadPool;

/**
 * jetty启动服务的事件处理
 */
public class JettyServerStartedListener implements RpcEventListener {
    private static final Log LOGGER = LogFactory.getLog(ServerStartedListener.class);

    public boolean support(RpcEvent eventType) {
        return eventType.type == RpcEvent.Type.SERVER_STARTED;
    }

    public void handleEvent(RpcEvent event) {
        Object eventObject = event.eventObject;
        // A missing payload is logged with error code 04901 and otherwise ignored.
        if (eventObject == null) {
            LOGGER.e(null, "04901");
            return;
        }
        if (eventObject instanceof Object[]) {
            Object[] objs = (Object[]) eventObject;
            // Only a two-element array is handled: index 0 must be a SelectChannelConnector and
            // index 1 a BoundedThreadPool, otherwise the casts throw ClassCastException. Any other
            // payload shape is dropped without a log.
            if (objs.length == 2) {
                // 获得jetty运行数据和修改jetty参数
                CECmdResAdapter.registerResource(new JettyConnectorResMonitor((SelectChannelConnector) objs[0]));
                // The same thread pool monitor instance is registered as a resource and handed to
                // the command provider, so the console commands read the attributes this monitor
                // created.
                Jetty6ThreadPoolResMonitor jetty6ThreadPoolResMonitor = new Jetty6ThreadPoolResMonitor(
                    (BoundedThreadPool) objs[1]);
                CECmdResAdapter.registerResource(jetty6ThreadPoolResMonitor);
                CECmdResAdapter.registerCommand(new Jetty6ThreadPoolCommandProvider((BoundedThreadPool) objs[1],
                    jetty6ThreadPoolResMonitor));
                MetricsWsUtil.registerWsThreadPoolMetrics((BoundedThreadPool) objs[1]);
            }
        }
    }

    public int order() {
        return 0;
    }

}
