/* Stand-in for the remoting layer's request command with its decoded request object and header. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.rpc.RequestCommand;

/**
 * Unlike Bolt's request command, this one has no serialize or deserialize methods of its own;
 * RpcCodec fills and reads its fields.
 */
public class RpcRequestCommand extends RequestCommand {

    private static final long serialVersionUID = 1L;

    private transient Object  requestObject;

    private transient Object  requestHeader;

    private String            requestClass;

    public RpcRequestCommand() {
    }

    public RpcRequestCommand(Object requestObject) {
        this.requestObject = requestObject;
        if (requestObject != null) {
            this.requestClass = requestObject.getClass().getName();
        }
    }

    public Object getRequestObject() {
        return requestObject;
    }

    public void setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
    }

    public Object getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Object requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getRequestClass() {
        return requestClass;
    }

    public void setRequestClass(String requestClass) {
        this.requestClass = requestClass;
    }
}
