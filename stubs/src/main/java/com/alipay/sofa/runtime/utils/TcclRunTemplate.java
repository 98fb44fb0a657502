/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.utils;

/** Runs doRun with the given class loader as the thread's context class loader. */
public abstract class TcclRunTemplate {
    public abstract void doRun();

    public void run(ClassLoader classLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            doRun();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
