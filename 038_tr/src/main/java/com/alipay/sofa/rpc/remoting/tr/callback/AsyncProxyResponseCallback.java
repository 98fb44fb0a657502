/*
 * Sends asynchronous results back either as HSFResponse objects or through the superclass's normal
 * path, depending on an "old_sofa_req" flag. The flag is read once, in the constructor, from the
 * RpcInvokeContext of the constructing thread. Application results, application exceptions and
 * SofaRpcExceptions each pick their path from that flag, and the HSF path writes straight to
 * asyncContext.
 */
package com.alipay.sofa.rpc.remoting.tr.callback;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.taobao.hsf.domain.HSFResponse;

public abstract class AsyncProxyResponseCallback extends AsyncSofaResponseCallback {

    private boolean fromOld;

    public AsyncProxyResponseCallback() {
        RpcInvokeContext rpcInvokeContext = RpcInvokeContext.getContext();
        Boolean oldSofaReq = (Boolean) rpcInvokeContext.get("old_sofa_req");
        // A missing flag counts as false, so the superclass path is the default.
        fromOld = oldSofaReq == null ? false : oldSofaReq;
    }

    /**
     * Callback entry point that ignores methodName and request and routes through the overridden
     * sendAppException below.
     */
    public void onAppException(Throwable throwable, String methodName, RequestBase request) {
        sendAppException(throwable);
    }

    public void onSofaException(SofaRpcException sofaException, String methodName,
                                RequestBase request) {
        sendSofaException(sofaException);
    }

    @Override
    protected void sendAppResponse(Object appResponse) {
        if (fromOld) {
            // checkState is called before each direct HSF send because these branches skip the
            // superclass send methods.
            checkState();
            HSFResponse response = new HSFResponse();
            response.setAppResponse(appResponse);
            sendHSFResponse(response);
        } else {
            super.sendAppResponse(appResponse);
        }
    }

    @Override
    protected void sendAppException(Throwable throwable) {
        if (fromOld) {
            checkState();
            HSFResponse response = new HSFResponse();
            // The throwable goes into the appResponse field, not errorMsg, so the caller gets the
            // exception object itself as the result.
            response.setAppResponse(throwable);
            sendHSFResponse(response);
        } else {
            super.sendAppException(throwable);
        }
    }

    @Override
    protected void sendSofaException(SofaRpcException appResponse) {
        if (fromOld) {
            checkState();
            HSFResponse response = new HSFResponse();
            // Only the exception message travels; the exception type and cause are dropped.
            response.setErrorMsg(appResponse.getMessage());
            sendHSFResponse(response);
        } else {
            super.sendSofaException(appResponse);
        }
    }

    private void sendHSFResponse(HSFResponse response) {
        asyncContext.sendResponse(response);
    }
}
