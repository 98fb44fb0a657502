/*
 * Runs the subclass's doRun under a given thread context class loader, then restores the previous
 * one.
 */
package com.alipay.sofa.rpc.multideploy.process.utils;

public abstract class TcclRunTemplate {
    public void run(ClassLoader tccl) {
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(tccl);
            doRun();
        } finally {
            // Runs even when doRun throws, so the thread keeps its loader.
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
    }

    public abstract void doRun();
}
