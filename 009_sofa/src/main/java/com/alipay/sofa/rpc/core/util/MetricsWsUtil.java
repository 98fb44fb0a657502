/*
 * Publishes the configuration and live gauges of the webservice BoundedThreadPool to the Lookout
 * registry. registerWsThreadPoolConfig records the static sizes through MetricsUtil.info.
 * registerWsThreadPoolMetrics registers three gauges whose anonymous classes keep a reference to
 * the pool and sample it each time the registry reads them. Both methods return at once when
 * disable_metrics_collect is set, and both log and swallow any Throwable, so metric setup never
 * fails the caller.
 */
package com.alipay.sofa.rpc.core.util;

import com.alipay.lookout.api.Gauge;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.lang.reflect.Field;
import java.util.List;

import org.mortbay.thread.BoundedThreadPool;

public class MetricsWsUtil {

    private static final Log LOGGER                      = LogFactory.getLog(MetricsUtil.class);

    /**
     * Metric ids are created once at class load and shared by every registration call.
     */
    private final static Id  WS_THREADPOOL_CONFIG        = Lookout.registry().createId(
                                                             "rpc.ws.threadpool.config");
    private final static Id  WS_THREADPOOL_ACTIVE_COUNT  = Lookout.registry().createId(
                                                             "rpc.ws.threadpool.active.count");
    private final static Id  WS_THREADPOOL_IDLE_COUNT    = Lookout.registry().createId(
                                                             "rpc.ws.threadpool.idle.count");
    private final static Id  WS_THREADPOOL_QUEUE_SIZE    = Lookout.registry().createId(
                                                             "rpc.ws.threadpool.queue.size");

    private final static String TIME_UNIT = "ms";

    /**
     * Evaluated once at class load; only the exact string true disables collection, while null,
     * TRUE or any other value leaves it on.
     */
    private static final boolean disableMetricsCollect   = Boolean.TRUE.toString().equals(
                                                             ConfigUtil.getPropertyConfig(
                                                                 "disable_metrics_collect", null));

    public static void registerWsThreadPoolConfig(int minThreadSize, int maxThreadSize,
                                                  int maxIdleTimeMs) {
        if (disableMetricsCollect) {
            return;
        }
        try {
            // Idle time is sent as text with its unit appended, so maxIdleTimeMs 60000 becomes
            // "60000ms".
            MetricsUtil.info(WS_THREADPOOL_CONFIG, new WsThreadPoolConfig(minThreadSize, maxThreadSize, maxIdleTimeMs + TIME_UNIT));
        } catch (Throwable t) {
            LOGGER.e(null, t, "04207");
        }
    }

    @SuppressWarnings("rawtypes")
    public static void registerWsThreadPoolMetrics(BoundedThreadPool threadPool) {
        if (disableMetricsCollect) {
            return;
        }
        try {
            // Active count is derived rather than read: with 20 threads of which 5 are idle, the
            // gauge reports 15. It is recomputed on every read, so it can drift from a separate
            // read of the idle gauge.
            Lookout.registry().gauge(WS_THREADPOOL_ACTIVE_COUNT,
                new Gauge<Integer>() {
                    @Override
                    public Integer value() {
                        return  threadPool.getThreads() - threadPool.getIdleThreads();
                    }
                });

            Lookout.registry().gauge(WS_THREADPOOL_IDLE_COUNT,
                new Gauge<Integer>() {
                    @Override
                    public Integer value() {
                        return  threadPool.getIdleThreads();
                    }
                });

            // The queue size is read through the private _queue field by reflection.
            // getDeclaredField only searches the runtime class itself, so on a subclass the
            // NoSuchFieldException lands in the outer catch after the active and idle gauges are
            // already registered.
            Field f = threadPool.getClass().getDeclaredField("_queue");
            f.setAccessible(true);
            Lookout.registry().gauge(WS_THREADPOOL_QUEUE_SIZE,
                new Gauge<Integer>() {
                    @Override
                    public Integer value() {
                        try {
                            // Reports 0 for a null queue and -1 when the reflective read or the
                            // List cast fails, so -1 marks a sampling error, not a size.
                            List q = (List) f.get(threadPool);
                            return  q != null ? q.size() : 0;
                        } catch (Exception e) {
                          //ignore
                            return -1;
                        }
                    }
                });
        } catch (Throwable t) {
            LOGGER.e(null, t, "04207");
        }
    }

    /**
     * Value object handed to MetricsUtil.info; idle time is kept as a string so the unit travels
     * with the number.
     */
    private static class WsThreadPoolConfig {
        private int    minThreadSize;
        private int    maxThreadSize;
        private String threadIdleTime;

        public WsThreadPoolConfig(int minThreadSize, int maxThreadSize, String threadIdleTime) {
            this.minThreadSize = minThreadSize;
            this.maxThreadSize = maxThreadSize;
            this.threadIdleTime = threadIdleTime;
        }

        public int getMinThreadSize() {
            return minThreadSize;
        }

        public void setMinThreadSize(int minThreadSize) {
            this.minThreadSize = minThreadSize;
        }

        public int getMaxThreadSize() {
            return maxThreadSize;
        }

        public void setMaxThreadSize(int maxThreadSize) {
            this.maxThreadSize = maxThreadSize;
        }

        public String getThreadIdleTime() {
            return threadIdleTime;
        }

        public void setThreadIdleTime(String threadIdleTime) {
            this.threadIdleTime = threadIdleTime;
        }
    }
}
