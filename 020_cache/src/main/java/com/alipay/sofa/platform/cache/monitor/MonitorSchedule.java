/*
 * Starts a daemon Timer that logs the active and idle connection counts of a keyed pool, once
 * straight away and then every interval milliseconds. The caller keeps the returned Timer so it
 * can cancel the logging.
 */
package com.alipay.sofa.platform.cache.monitor;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * 连接池监控：每隔interval毫秒记录一次连接池的活动与空闲连接数。
 */
public class MonitorSchedule {
    private static final Logger logger = Logger.getLogger("TBCACHE-CONNPOOL-DIGEST");

    public static Timer start(final GenericKeyedObjectPool pool, long interval, final String name) {
        Timer timer = new Timer("MonitorSchedule-" + name, true);
        timer.schedule(new TimerTask() {
            public void run() {
                if (logger.isInfoEnabled()) {
                    // A pool named main with 3 active and 5 idle connections logs "[main(3,5)]".
                    logger.info(new StringBuilder("[").append(name).append("(").append(
                        pool.getNumActive()).append(",").append(pool.getNumIdle()).append(")]")
                        .toString());
                }
            }
        }, 0, interval);
        return timer;
    }
}
