/*
 * Runs a one-way in-JVM call on a pool thread under the log context captured from the submitting
 * thread, discards the result and always returns null. Unlike the callback and future tasks, it
 * does not check elapsed time before invoking.
 */
package com.alipay.sofa.rpc.multideploy.process.task;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.sofa.rpc.multideploy.process.AlipaySofaServiceProxy;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class OnewayTask implements Callable {

    private   Method                targetMethod;
    private Object[]            targetArguments;
    private AlipaySofaServiceProxy abstractServiceProxy;
    private   AbstractLogContext parentLogContext;

    public OnewayTask(Method targetMethod, Object[] targetArguments,AlipaySofaServiceProxy abstractServiceProxy) {
        this.targetMethod = targetMethod;
        this.targetArguments = targetArguments;
        this.abstractServiceProxy= abstractServiceProxy;
        this.parentLogContext=AbstractLogContext.get();
    }

    @Override
    public Object call() throws Exception {
        Exception exception=null;
        try {
            abstractServiceProxy.doInvokeJVMBindingInternal(targetMethod, targetArguments, parentLogContext);
        } catch (Throwable e) {
            // Any Throwable, Errors included, is wrapped and rethrown as an Exception, which
            // surfaces only through the task's Future.
            exception=new Exception(e);
        }
        if (exception != null) {
            throw exception;
        }
        return null;
    }
}
