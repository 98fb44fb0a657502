/*
 * Keeps one Serializable invocation context per thread: setInvokeContext stores it, and
 * getInvokeContext returns it (null if unset), clearing the thread's slot when isRemove is true.
 */
package com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx;

import java.io.Serializable;

/**
 * Sofa Reliable Context
 * 
 */
public final class SofaReliableContext {

    private static final ThreadLocal<Serializable> contextThread = new ThreadLocal<Serializable>();

    public static void setInvokeContext(Serializable ctxObject) {
        contextThread.set(ctxObject);
    }

    public static Serializable getInvokeContext(boolean isRemove) {
        Serializable ctxObject = contextThread.get();
        if (isRemove) {
            contextThread.remove();
        }
        return ctxObject;
    }

}
