package com.alipay.sofa.rpc.remoting.tr.callback;

import com.alipay.remoting.AsyncContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.SofaResponseCallback;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback of an asynchronous call made while serving a TR call: it answers the served call
 * later, once, through the async context the TR processor left in the invoke context.
 */
public abstract class AsyncSofaResponseCallback implements SofaResponseCallback {

    protected final AsyncContext asyncContext;

    private final AtomicBoolean  sent = new AtomicBoolean(false);

    public AsyncSofaResponseCallback() {
        this.asyncContext = (AsyncContext) RpcInvokeContext.getContext().get("ctx_async_context");
    }

    /**
     * Fails when there is no served call to answer, or when it has been answered already.
     */
    protected void checkState() {
        if (asyncContext == null) {
            throw new IllegalStateException("no served call to answer on this thread");
        }
        if (!sent.compareAndSet(false, true)) {
            throw new IllegalStateException("the served call has been answered already");
        }
    }

    protected void sendAppResponse(Object appResponse) {
        checkState();
        SofaResponse response = new SofaResponse();
        response.setAppResponse(appResponse);
        asyncContext.sendResponse(response);
    }

    protected void sendAppException(Throwable throwable) {
        checkState();
        SofaResponse response = new SofaResponse();
        response.setAppResponse(throwable);
        asyncContext.sendResponse(response);
    }

    protected void sendSofaException(SofaRpcException sofaException) {
        checkState();
        SofaResponse response = new SofaResponse();
        response.setErrorMsg(sofaException.getMessage());
        asyncContext.sendResponse(response);
    }
}
