/*
 * Supplies ThreadPoolExecutors for asynchronous in-JVM calls: one lazily created pool per
 * application name, plus a shared default pool. getThreadPoolWhenAsync consults the switch map set
 * from DRM: an app whose switch is closed shares the default pool, and any other app gets its own.
 * Each pool is sized from system properties, with per-app overrides, and is registered with
 * ResourceManager for monitoring when it is created.
 */
package com.alipay.sofa.rpc.multideploy.process.thread;

import com.alipay.cloudengine.kernel.management.ResourceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MultipleThreadPoolManager {
    /** 默认线程池的配置*/
    private final static String corePoolSize = System.getProperty("new_multiple_pool_core_size", "80");
    private final static String maximumPoolSize = System.getProperty("new_multiple_pool_max_size", "200");
    private final static String keepAliveTime = System.getProperty("new_multiple_pool_keep_alive_time", "300"); //second
    private final static String queueSize = System.getProperty("new_multiple_pool_queue_size", "100");
    /** 默认线程池对象*/
    private volatile static ThreadPoolExecutor defaultAppExecutor = null;
    /** 每个app使用一个线程池，存放到此map */
    private final static Map<String, ThreadPoolExecutor> executorMap = new ConcurrentHashMap<>();
    /** 存放从drm获得的开关，若isThreadPoolOpen==false，则使用默认线程池*/
    private volatile static LinkedHashMap<String, Boolean> executorSwitchMap = new LinkedHashMap<>();

    /** 私有对象锁*/
    private static final Object lock = new Object();

    /**
     * 当前app的线程池是否打开
     */
    public static boolean isThreadPoolOpen(String appName) {
        // 默认打开
        Boolean executorSwitch = executorSwitchMap.get(appName);
        // Apps absent from the map, including every app before any DRM value arrives, count as
        // open.
        if (executorSwitch == null) {
            return true;
        }
        return executorSwitch;
    }

    /**
     * 默认线程池<br />
     * 如果appName为空，则使用默认线程池<br />
     * 如果业务线程池配置未打开，则使用默认线程池<br />
     */
    public static ThreadPoolExecutor getDefaultThreadPool() {
        // Double-checked locking: the volatile field makes the created pool visible to other
        // threads without their taking the lock.
        if (defaultAppExecutor == null) {
            synchronized (MultipleThreadPoolManager.class) {
                if (defaultAppExecutor == null) {
                    // The default pool is named INTERNAL, so INTERNAL_-prefixed properties
                    // override its sizes, and it is kept outside executorMap.
                    defaultAppExecutor = initAsyncExecutor("INTERNAL");
                }
            }
        }
        return defaultAppExecutor;
    }

    /**
     * 当异步调用时，获得线程池
     */
    public static ThreadPoolExecutor getThreadPoolWhenAsync(String appName) {
        if (!isThreadPoolOpen(appName)) {
            return getDefaultThreadPool();
        }
        return getThreadPool(appName);
    }

    public static ThreadPoolExecutor getThreadPool(String appName) {
        if (appName == null) {
            return getDefaultThreadPool();
        }
        ThreadPoolExecutor executor = executorMap.get(appName);
        if (executor == null) {
            // The second lookup under the lock ensures that two threads asking for a new app
            // create only one pool for it.
            synchronized (lock) {
                executor = executorMap.get(appName);
                if (executor == null) {
                    executor = initAsyncExecutor(appName);
                    executorMap.put(appName, executor);
                }
            }
        }
        return executor;
    }

    private static ThreadPoolExecutor initAsyncExecutor(String appName) {
        // Per-app properties take precedence over the defaults; for example,
        // appA_new_multiple_pool_core_size=20 gives appA 20 core threads. A non-numeric value
        // throws NumberFormatException here, before any pool is created.
        int appCorePoolSize = Integer.parseInt(System.getProperty(appName+"_new_multiple_pool_core_size", corePoolSize));
        int appMaximumPoolSize = Integer.parseInt(System.getProperty(appName+"_new_multiple_pool_max_size", maximumPoolSize));
        int appKeepAliveTime = Integer.parseInt(System.getProperty(appName+"_new_multiple_pool_keep_alive_time", keepAliveTime));
        int appQueueSize = Integer.parseInt(System.getProperty(appName+"_new_multiple_pool_queue_size", queueSize));

        // Because the queue is bounded, threads beyond the core count start only once the queue is
        // full (100 tasks by default). When both the queue and the maximum thread count are full,
        // AbortPolicy makes submission throw RejectedExecutionException.
        ThreadPoolExecutor threadPool =
                new ThreadPoolExecutor(appCorePoolSize, appMaximumPoolSize, appKeepAliveTime,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(appQueueSize),
                        new NamedThreadFactory(appName), new ThreadPoolExecutor.AbortPolicy());

        ResourceManager.register(new MultipleThreadPoolResMonitor(appName,
                threadPool));
        return threadPool;
    }

    public static LinkedHashMap<String, Boolean> getExecutorSwitchMap() {
        return executorSwitchMap;
    }

    /**
     * Callers replace the map rather than editing it, so this volatile write publishes the new
     * switches to readers at once.
     */
    public static void setExecutorSwitchMap(LinkedHashMap<String, Boolean> executorSwitchMap) {
        MultipleThreadPoolManager.executorSwitchMap = executorSwitchMap;
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);

        private final ThreadGroup group;

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final String namePrefix;

        NamedThreadFactory(String key) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread
                    .currentThread().getThreadGroup();
            // Example: the first factory created for appA names its threads
            // appA-tr-async-rpc2jvm-1-thread-1, then -thread-2, and so on. poolNumber is shared by
            // all factories, so the next pool created gets 2.
            namePrefix = key + "-tr-async-rpc2jvm-"
                    + poolNumber.getAndIncrement()
                    + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(group, r, namePrefix
                    + threadNumber.getAndIncrement(), 0);
            // new Thread inherits daemon status and priority from the creating thread, so both are
            // reset here to non-daemon and normal priority.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }
}
