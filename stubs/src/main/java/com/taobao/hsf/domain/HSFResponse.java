/* Stand-in for the HSF response of the legacy TR protocol: the returned object or the error message. */
package com.taobao.hsf.domain;

import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.io.Serializable;

public class HSFResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean           isError;
    private String            errorMsg;
    private Object            appResponse;

    public boolean isError() {
        return isError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        this.isError = errorMsg != null;
    }

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }

    /** The same answer as the RPC core's response type. */
    public SofaResponse convertSofaResponse() {
        SofaResponse response = new SofaResponse();
        if (isError) {
            response.setErrorMsg(errorMsg);
        }
        response.setAppResponse(appResponse);
        return response;
    }
}
