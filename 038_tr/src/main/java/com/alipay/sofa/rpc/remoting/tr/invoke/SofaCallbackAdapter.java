/*
 * Bridges a remoting InvokeCallback to a TR callback call. The constructor captures what the
 * answer is delivered with: the application callback, the request and its method name, trace
 * context, class loader, executor, statistics and metadata. getExecutor hands the remoting layer
 * the executor for the callbacks. Both callbacks here only restore the caller's RpcInvokeContext
 * on the running thread, and onException also counts the failure; subclasses extend them to reach
 * the application callback.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.remoting.InvokeCallback;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;

import java.util.concurrent.Executor;

/**
 * Remoting callback of a TR callback call: hands the answer to the application's callback on
 * the given executor, under the caller's class loader and trace context; failures count in the
 * call statistics. Subclasses call the application's callback.
 */
public class SofaCallbackAdapter implements InvokeCallback {

    protected final Object          callback;
    protected final RequestBase     request;
    protected final RpcLogContext   rpcContext;
    protected final ClassLoader     classLoader;
    protected final Executor        executor;
    protected final InvocationStat  invocationStat;
    protected final ServiceMetadata metadata;
    protected final String          actionName;
    /**
     * Not set by the constructor: it stays null unless setRpcInvokeContext is called, and while it
     * is null the callbacks leave the thread's context untouched.
     */
    protected RpcInvokeContext      rpcInvokeContext;

    public SofaCallbackAdapter(Object callback, RequestBase request, RpcLogContext rpcContext,
                               ClassLoader classLoader, Executor executor,
                               InvocationStat invocationStat, ServiceMetadata metadata) {
        this.callback = callback;
        this.request = request;
        this.rpcContext = rpcContext;
        this.classLoader = classLoader;
        this.executor = executor;
        this.invocationStat = invocationStat;
        this.metadata = metadata;
        // The method name is taken at construction, so request must not be null.
        this.actionName = request.getMethodName();
    }

    public void setRpcInvokeContext(RpcInvokeContext rpcInvokeContext) {
        this.rpcInvokeContext = rpcInvokeContext;
    }

    @Override
    public void onResponse(Object result) {
        if (rpcInvokeContext != null) {
            // Installs the caller's context on whichever thread runs the callback, possibly an
            // executor thread, so subclass code that runs afterwards sees it.
            RpcInvokeContext.setContext(rpcInvokeContext);
        }
    }

    @Override
    public void onException(Throwable e) {
        if (invocationStat != null) {
            // A failure is counted before the context is restored; successful answers are not
            // recorded here.
            invocationStat.recordException(e);
        }
        if (rpcInvokeContext != null) {
            RpcInvokeContext.setContext(rpcInvokeContext);
        }
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }
}
