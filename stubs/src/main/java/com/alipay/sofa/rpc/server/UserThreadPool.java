/* Stand-in for the RPC core's user thread pools: a service (by unique name) may have its own pool. */
package com.alipay.sofa.rpc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UserThreadPool {

    private static final Map<String, UserThreadPool> USER_POOLS = new ConcurrentHashMap<String, UserThreadPool>();

    private int                                      corePoolSize    = 10;

    private int                                      maximumPoolSize = 100;

    private int                                      queueSize       = 0;

    private String                                   threadPoolName  = "SofaUserProcessor";

    private volatile ThreadPoolExecutor              executor;

    public static boolean hasUserThread() {
        return !USER_POOLS.isEmpty();
    }

    /** typed by the caller, so the deprecated subclass can be asked for as itself */
    @SuppressWarnings("unchecked")
    public static <T extends UserThreadPool> T getUserThread(String service) {
        return service == null ? null : (T) USER_POOLS.get(service);
    }

    public static void registerUserThread(String service, UserThreadPool pool) {
        USER_POOLS.put(service, pool);
    }

    public static void unRegisterUserThread(String service) {
        USER_POOLS.remove(service);
    }

    public void init() {
        // An unset queue size (0) gives an unbounded queue here, so the pool never grows past its
        // core size. The RPC core's UserThreadPool builds a SynchronousQueue for 0, which hands
        // each task straight to a thread.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
            queueSize > 0 ? new LinkedBlockingQueue<Runnable>(queueSize) : new LinkedBlockingQueue<Runnable>(),
            new io.netty.util.concurrent.DefaultThreadFactory(threadPoolName, true));
    }

    public ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    init();
                }
            }
        }
        return executor;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }
}
