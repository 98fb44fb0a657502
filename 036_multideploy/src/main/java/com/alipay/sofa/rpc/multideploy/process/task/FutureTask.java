/*
 * Runs a future-style in-JVM call on a pool thread and returns its outcome as a SofaResponse. Like
 * the callback task, it captures the caller's log context and creation time at construction, and
 * it skips the target when the timeout has already passed.
 */
package com.alipay.sofa.rpc.multideploy.process.task;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.process.AlipaySofaServiceProxy;
import com.alipay.sofa.rpc.multideploy.process.utils.ProcessUtils;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * 一个Future调用任务,在线程池中执行目标调用
 */
public class FutureTask implements Callable {
    private static final Log LOGGER   = LogFactory.getLog(FutureTask.class);
    private final   Method                     targetMethod;
    private final Object[]            targetArguments;
    private final AlipaySofaServiceProxy abstractServiceProxy;
    private   final AbstractLogContext parentLogContext;
    private final   long                              timeout;
    private final   long                              createTime;
    private final   String                           appName;

    public FutureTask(String appName,Method targetMethod, Object[] targetArguments, AlipaySofaServiceProxy abstractServiceProxy, long timeout) {
        this.targetMethod = targetMethod;
        this.targetArguments = targetArguments;
        this.abstractServiceProxy = abstractServiceProxy;
        this.parentLogContext=AbstractLogContext.get();
        this.timeout = timeout;
        this.createTime=System.currentTimeMillis();
        this.appName=appName;
    }

    @Override
    public Object call() throws Exception {
        SofaResponse resp = new SofaResponse();

        // If queue waiting used up the timeout (for example a 3000 ms timeout with 3500 ms
        // elapsed), the error message is logged and returned inside the response instead of being
        // thrown.
        if (abstractServiceProxy.openCheckTimeOut && timeout > 0 && (System.currentTimeMillis() - createTime) > timeout) {
                                                                                                    // 如果调用前已经超时则不再继续执行
            String errorMsg = ProcessUtils.createErrorMsg(targetMethod, targetArguments);
            resp.setErrorMsg(errorMsg);
            LOGGER.el(appName,errorMsg);
            return resp;
        } else {
            Object result = null;
            Exception exception = null;
            try {
                result = abstractServiceProxy.doInvokeJVMBindingInternal(targetMethod, targetArguments, parentLogContext);
            } catch (Throwable e) {
                // Wrapping with new Exception(e) makes the message e.toString(), the original
                // class name plus its message, and that string becomes the response's error
                // message.
                exception = new Exception(e);
            }

            if (exception != null) {
                resp.setErrorMsg(exception.getMessage());
            } else {
                resp.setAppResponse(result);
            }
            // On failure the exception is thrown after the response is filled, so the caller sees
            // it through the Future and the filled response is never returned.
            if (exception != null) {
                throw exception;
            }
        }

        return resp;
    }
}
