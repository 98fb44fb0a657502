/*
 * Describes a multi-deploy thread pool to the platform's resource monitoring. For example, key
 * appA registers as "multiple-threadpool-appA" of type RPC, reporting key, queue, active, idle and
 * pool size.
 */
package com.alipay.sofa.rpc.multideploy.process.thread;

import com.alipay.cloudengine.kernel.management.ThreadPoolExecutorMonitor;

import java.util.concurrent.ThreadPoolExecutor;

public class MultipleThreadPoolResMonitor
        extends ThreadPoolExecutorMonitor {

    public static final String RESOURCE_NAME   = "multiple-threadpool";

    private static final String RESOURCE_TYPE   = "RPC";

    public MultipleThreadPoolResMonitor(String key, ThreadPoolExecutor threadPool) {
        super(key, RESOURCE_NAME + "-" + key,
                RESOURCE_TYPE, "cloudengine", threadPool, new String[] { "key", "blockQueue",
                        "active", "idle", "poolSize" });
    }}
