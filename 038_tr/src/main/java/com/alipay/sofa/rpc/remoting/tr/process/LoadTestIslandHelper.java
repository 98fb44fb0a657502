/*
 * Checks whether the RPC provider's thread pool is saturated by load-test traffic, but only while
 * the load-test island switch is on. It takes the executor stored in the data store under the NIO
 * provider server's component name and reads its pool size and queue depth. It compares these with
 * a queue threshold taken from the switch manager. When the limit is passed, it either throws so
 * the caller refuses the work, or only logs, depending on the configured run mode.
 */
package com.alipay.sofa.rpc.remoting.tr.process;

import com.alipay.common.tracer.util.LoadTestUtil;
import com.alipay.sofa.middleware.switcher.constants.InitValueContainer;
import com.alipay.sofa.middleware.switcher.constants.RunMode;
import com.alipay.sofa.middleware.switcher.manager.SwitchResourceManager;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 压测岛helper类
 */
public class LoadTestIslandHelper {
    /** LOGGER */
    private static final Log       LOGGER            = LogFactory.getLog(LoadTestIslandHelper.class);

    /** 压测岛配置的包含在压测模式下任务队列长度 */
    private final static int DEFAULT_POOL_SIZE = InitValueContainer.loadTestIslandQueueSize;
    /**
     * 压测岛检查：开启压测岛且处于压测模式时，查看rpc线程池的情况，
     * 只有线程数已达最大值且当前队列积压的任务数量超过压测岛要求才会触发；
     * 控制模式下抛出异常，监控模式下只打印日志。
     */
    public static void processLoadTestIfNecessary(DataStoreService dataStoreService) {
        if (SwitchResourceManager.isEnableLoadTestIsland()) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) dataStoreService.get(
                NIOProviderServer.COMPONENT_NAME, "_threadpool");
            // The four executor readings are separate snapshots of a live pool, so under
            // concurrent load they may not all describe the same instant.
            int coreSize = executor.getCorePoolSize();
            int currentQueueSize = executor.getQueue().size();
            int poolSize = executor.getPoolSize();
            int maximumPoolSize = executor.getMaximumPoolSize();
            // 压测岛设置的包含在压测模式下任务队列长度
            int userIslandQueueSize = SwitchResourceManager.fetchLoadTestIslandQueueSize();
            // 用户没有设置的时候默认等于线程池的core size
            int loadTestIslandQueueSize = (userIslandQueueSize == DEFAULT_POOL_SIZE ? coreSize
                : userIslandQueueSize);
            // All three conditions must hold: the pool has grown to its maximum, so new tasks can
            // only queue; the queue is strictly above the threshold; and the current call is
            // load-test traffic. For example, with max 200, pool 200 and threshold 20, a queue of
            // 21 triggers and a queue of 20 does not.
            if (poolSize == maximumPoolSize && currentQueueSize > loadTestIslandQueueSize
                && LoadTestUtil.isLoadTestMode()) {
                String loadTestIslandMode = SwitchResourceManager.fetchLoadTestIslandMode();
                // The mode match ignores case, and any other value, including null, takes the
                // monitor branch.
                if (RunMode.CONTROL.getCode().equalsIgnoreCase(loadTestIslandMode)) {
                    throw new RuntimeException("queue in rpc thread pool is bigger than "
                                               + loadTestIslandQueueSize + ", queueSize="
                                               + currentQueueSize + " , in control of load test island");
                } else {
                    // 监控模式下只打印日志
                    LOGGER.il(null,
                            "queue in rpc thread pool is bigger than "+loadTestIslandQueueSize+" , in monitor of load test island" +
                                    ",currentQueueSize=" + currentQueueSize
                                    + ",poolSize=" + poolSize
                                    + ",maximumPoolSize=" + maximumPoolSize);
                }
            }
        }
    }
}
