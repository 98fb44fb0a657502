/* Stand-in for the remoting layer's response command with its decoded response object. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.rpc.ResponseCommand;

/**
 * Like the request stub, this command has none of Bolt's own serialize or deserialize methods;
 * RpcCodec handles that work.
 */
public class RpcResponseCommand extends ResponseCommand {

    private static final long serialVersionUID = 1L;

    private transient Object  responseObject;

    private transient Object  responseHeader;

    private String            responseClass;

    public RpcResponseCommand() {
    }

    public RpcResponseCommand(Object responseObject) {
        this.responseObject = responseObject;
        if (responseObject != null) {
            this.responseClass = responseObject.getClass().getName();
        }
    }

    public Object getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    public Object getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Object responseHeader) {
        this.responseHeader = responseHeader;
    }

    public String getResponseClass() {
        return responseClass;
    }

    public void setResponseClass(String responseClass) {
        this.responseClass = responseClass;
    }
}
