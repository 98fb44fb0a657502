/*
 * Exposes an RPC thread pool to cloudengine resource monitoring by handing it to
 * ThreadPoolExecutorMonitor under the fixed name tr-threadpool and type RPC.
 */
package com.alipay.sofa.rpc.integration.resource;

import com.alipay.cloudengine.kernel.management.ThreadPoolExecutorMonitor;

import java.util.concurrent.ThreadPoolExecutor;

public class TrThreadPoolResMonitor extends ThreadPoolExecutorMonitor {
    public static final String RESOURCE_NAME = "tr-threadpool";
    private static final String RESOURCE_TYPE = "RPC";

    public TrThreadPoolResMonitor(ThreadPoolExecutor threadPool) {
        super(RESOURCE_NAME, RESOURCE_TYPE, threadPool);
    }
}
