/*
 * Builds and starts an embedded Jetty HTTP server for web-service traffic. Connector tuning comes
 * from framework properties read when the instance is created, with seconds converted to
 * milliseconds. Thread-pool sizing comes from an application property map, which must be supplied
 * through setProperties before start. start creates the server, connector and bounded pool, posts
 * a SERVER_STARTED event, then builds a root context. It hands that context to every injected
 * servlet holder and then starts Jetty. Once a start has succeeded, further start calls do
 * nothing.
 */
package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.remoting.ws.service.HttpServletHolderService;
import com.alipay.sofa.rpc.remoting.ws.service.HttpTransportService;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.thread.BoundedThreadPool;
import org.springframework.util.Assert;

public class JettyHttpTransportComponent implements HttpTransportService {

    /**
     * MAX IDLE TIME.
     */
    protected static final String                   JETTY_MAX_IDLE_TIME                  = "max.idle.time";

    /**
     * LOW MAX IDLE TIME.
     */
    protected static final String                   JETTY_LOW_MAX_IDLE_TIME              = "low.max.idle.time";

    /**
     * LOW CONNECTIONS.
     */
    protected static final String                   JETTY_LOW_CONNECTIONS                = "low.conns";

    /**
     * 线程池名称下标
     */
    private AtomicInteger                           jettyPoolCount                       = new AtomicInteger(
                                                                                             1);

    /**
     * The Servlet holder.
     */
    protected Set<HttpServletHolderService>         servletHolders                       = new HashSet<HttpServletHolderService>(
                                                                                             2);

    /**
     * The HTTP server.
     */
    protected Server                                httpServer;

    /**
     * The Jetty servlet context
     */
    protected Context                               context;

    /**
     * 是否已经启动
     */
    protected AtomicBoolean                         started                              = new AtomicBoolean(
                                                                                             false);

    /**
     * jetty的初始参数
     */
    protected int                                   maxIdleTime                          = getMaxIdleTimeParam();
    /**
     * Like maxIdleTime, these two are read through the framework property getters during field
     * initialization, so they are fixed per instance unless the setters are called before start.
     */
    protected int                                   lowResourcesConnections              = getLowResourcesConnectionsParam();
    protected int                                   lowResourceMaxIdleTime               = getLowResourceMaxIdleTimeParam();
    protected int                                   acceptors                            = 2;
    protected int                                   maxThreads                           = 300;
    /**
     * 30% of maxThreads, rounded: 300 / 10.0 * 3 = 90. It is computed once from the initial 300,
     * so a later setMaxThreads does not change it.
     */
    protected int                                   minThreads                           = Math
                                                                                             .round(maxThreads
                                                                                                    / (float) 10 * 3);
    /**
     * Idle time for pool threads, in milliseconds. It is separate from maxIdleTime, which goes to
     * the connector.
     */
    protected int                                   maxIdleTimeMs                        = 30 * 1000;

    private String                                  appName;

    /**
     * Attribute key under which start stores appName on the servlet context.
     */
    private static final String                     APP_NAME                             = "appName";

    /**
     * 应用配置属性
     */
    private Map<String, String>                     properties                           = new HashMap<String, String>();

    //从properties 中为获取
    public static final String                      THREAD_MAX_SIZE                      = "jetty_threadpool_max_size";
    /**
     * start looks these keys up in the properties map to override maxThreads, minThreads and
     * maxIdleTimeMs.
     */
    public static final String                      THREAD_MIN_SIZE                      = "jetty_threadpool_min_size";
    public static final String                      THREAD_IDLE_TIME                     = "jetty_threadpool_max_idle_time_ms";

    @Inject
    public void setHttpServletHolder(HttpServletHolderService httpServletHolderService) {
        // Several holders can be injected. The set keeps distinct instances by equals and
        // hashCode, and start later visits them in HashSet order, not in injection order.
        Assert.notNull(httpServletHolderService);

        servletHolders.add(httpServletHolderService);
    }

    /**
     * 从properties 中获取值
     * 
     * @param prop          properties中属性名称
     * @param defaultValue  默认值
     * @return 如果获取失败,则返回默认值
     */
    private int getValueFromProperties(String prop, int defaultValue) {
        // Missing, empty or non-numeric values give defaultValue. With a default of 300, "abc" or
        // "" gives 300 and "500" gives 500.
        int result = defaultValue;
        String value = properties.get(prop);

        if (value == null || value.isEmpty()) {
            return result;
        }

        // A parse failure, such as "12.5" or a number beyond int range, is swallowed and result
        // keeps the default.
        try {
            result = Integer.valueOf(value);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void start() {
        // started is set only after httpServer.start succeeds, so after a failed start the next
        // call builds a fresh Server.
        if (!started.get()) {

            httpServer = new Server();

            // 设置基本参数
            SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
            // The port always comes from AlipayConfigUtil; this component has no field for it.
            selectChannelConnector.setPort(getPort());
            selectChannelConnector.setAcceptors(acceptors);
            // maxIdleTime and lowResourceMaxIdleTime are already in milliseconds. Jetty switches
            // to the shorter low-resources idle time once the connection count passes
            // lowResourcesConnections.
            selectChannelConnector.setMaxIdleTime(maxIdleTime);
            selectChannelConnector.setLowResourcesConnections(lowResourcesConnections);
            selectChannelConnector.setLowResourcesMaxIdleTime(lowResourceMaxIdleTime);

            httpServer.addConnector(selectChannelConnector);

            // Pool settings come from the map given to setProperties. Absent, empty or unparsable
            // entries fall back to the maxThreads, maxIdleTimeMs and minThreads fields (300,
            // 30000 ms and 90 unless set through their setters).
            int maxThreads = getValueFromProperties(THREAD_MAX_SIZE, this.maxThreads);
            int maxIdleTimeMs = getValueFromProperties(THREAD_IDLE_TIME, this.maxIdleTimeMs);
            int minThreads = getValueFromProperties(THREAD_MIN_SIZE, this.minThreads);

            // jettyPoolCount is per instance and grows on every start attempt. The first pool is
            // named "JettyThreadPool.1-", and a retry after a failed start gets
            // "JettyThreadPool.2-".
            String poolName = "JettyThreadPool." + jettyPoolCount.getAndIncrement() + "-";
            BoundedThreadPool poolInstance = new BoundedThreadPool();
            poolInstance.setName(poolName);
            poolInstance.setMaxThreads(maxThreads);
            poolInstance.setMinThreads(minThreads);
            poolInstance.setMaxIdleTimeMs(maxIdleTimeMs);

            httpServer.setThreadPool(poolInstance);

            // The event carries the connector and pool and is posted before Jetty starts, so
            // listeners receive it even if httpServer.start then fails.
            postRpcEvent(selectChannelConnector, poolInstance);

            // The root context at "/" without security must exist before the holders run, because
            // each holder registers into it.
            context = new Context(httpServer, "/", Context.NO_SECURITY);

            // Stores null if setAppName was never called.
            context.setAttribute(APP_NAME, appName);

            Iterator<HttpServletHolderService> iterator = servletHolders.iterator();

            while (iterator.hasNext()) {
                HttpServletHolderService httpServletHolderService = iterator.next();
                // Only holders injected before this loop receive the context; this start does not
                // reach holders added later.
                httpServletHolderService.start(context);
            }

            try {
                httpServer.start();
            } catch (Exception e) {
                // Stopping the server shuts down whatever parts did start before the exception
                // propagates, and started stays false.
                try {
                    httpServer.stop();
                } catch (Exception stopEx) {
                    // the start failure is reported below
                }
                throw new RuntimeException("启动Jetty Http Transport 异常！", e);
            }
            started.set(true);
        }
    }

    public void postRpcEvent(SelectChannelConnector selectChannelConnector, BoundedThreadPool res) {
        // The payload order is connector first, then pool.
        RpcEvent event = new RpcEvent(RpcEvent.Type.SERVER_STARTED,
            new Object[] { selectChannelConnector, res });
        SofaRuntimeAdapter.postEvent(event);
    }

    @Override
    public void stop() {
        try {
            // httpServer is null until start has run. A stop before start therefore lands in the
            // catch and prints a NullPointerException trace. stop leaves started true, so a later
            // start call does not rebuild the server.
            httpServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPort() {
        // Read on every call; start uses the value once for the connector.
        return AlipayConfigUtil.getWSServerPort();
    }

    protected int getMaxIdleTimeParam() {
        // The framework property is in seconds with default "30": "45" gives 45000 ms, and a
        // non-numeric value keeps 30000.
        int returnVal = 30000;

        String maxIdleTime = SofaRuntimeAdapter.getFrameworkProperty(JETTY_MAX_IDLE_TIME, "30");
        if (maxIdleTime != null && !"".equals(maxIdleTime)) {
            try {
                // 参数单位为秒，这里换算成毫秒
                returnVal = Integer.valueOf(maxIdleTime) * 1000;
            } catch (Exception ex) {
                // skip..
            }
        }

        return returnVal;
    }

    protected int getLowResourceMaxIdleTimeParam() {
        // Works like getMaxIdleTimeParam with a default of 3 seconds: "5" gives 5000 ms.
        int returnVal = 3000;

        String lowMaxIdleTime = SofaRuntimeAdapter.getFrameworkProperty(JETTY_LOW_MAX_IDLE_TIME,
            "3");
        if (lowMaxIdleTime != null && !"".equals(lowMaxIdleTime)) {
            try {
                // 参数单位为秒，这里换算成毫秒
                returnVal = Integer.valueOf(lowMaxIdleTime) * 1000;
            } catch (Exception ex) {
                // skip..
            }
        }

        return returnVal;
    }

    protected int getLowResourcesConnectionsParam() {
        // Taken as a plain connection count with no unit conversion; the default is 400.
        int returnVal = 400;

        String lowConnections = SofaRuntimeAdapter.getFrameworkProperty(JETTY_LOW_CONNECTIONS,
            "400");
        if (lowConnections != null && !"".equals(lowConnections)) {
            try {
                returnVal = Integer.valueOf(lowConnections);
            } catch (Exception ex) {
                // skip..
            }
        }

        return returnVal;
    }

    /**
     * This setter and the ones below only change values that a later start reads; a running server
     * is not affected.
     */
    protected void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    protected void setLowResourcesConnections(int lowResourcesConnections) {
        this.lowResourcesConnections = lowResourcesConnections;
    }

    protected void setLowResourceMaxIdleTime(int lowResourceMaxIdleTime) {
        this.lowResourceMaxIdleTime = lowResourceMaxIdleTime;
    }

    protected void setAcceptors(int acceptors) {
        this.acceptors = acceptors;
    }

    protected void setMaxThreads(int maxThreads) {
        // Only changes the fallback used when THREAD_MAX_SIZE is absent; minThreads keeps the 90
        // computed from 300.
        this.maxThreads = maxThreads;
    }

    /**
     * 最大等待时间
     * 
     * @param maxIdleTimeMs
     */
    protected void setMaxIdleTimeMs(int maxIdleTimeMs) {
        this.maxIdleTimeMs = maxIdleTimeMs;
    }

    /**
     * 最少线程
     * 
     * @param minThreads
     */
    protected void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    /**
     * @return the httpServer
     */
    public Server getHttpServer() {
        // Null until start has run.
        return httpServer;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        // Replaces the whole map rather than merging into it. start reads pool settings from it,
        // so it must be set before start.
        this.properties = properties;
    }
}
