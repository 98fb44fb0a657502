/* Stand-in for the RPC core's response: the application result or an error message, and response properties. */
package com.alipay.sofa.rpc.core.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SofaResponse implements Serializable {

    private static final long   serialVersionUID = 1L;

    private boolean             isError          = false;

    private String              errorMsg;

    private Object              appResponse;

    private Map<String, String> responseProps;

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }

    public boolean isError() {
        return isError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String error) {
        if (error == null) {
            return;
        }
        errorMsg = error;
        isError = true;
    }

    public Object getResponseProp(String key) {
        return responseProps == null ? null : responseProps.get(key);
    }

    public void addResponseProp(String key, String value) {
        if (responseProps == null) {
            responseProps = new HashMap<String, String>();
        }
        if (key != null && value != null) {
            responseProps.put(key, value);
        }
    }

    public Map<String, String> getResponseProps() {
        return responseProps;
    }

    @Override
    public String toString() {
        return "SofaResponse[isError=" + isError + ", errorMsg=" + errorMsg + ", appResponse=" + appResponse + "]";
    }
}
