/* Stand-in for the RPC core's event: a type and its payload. */
package com.alipay.sofa.rpc.core.event;

public class RpcEvent {

    public enum Type {
        SERVER_STARTED, SERVER_STOPPED
    }

    public final Type   type;

    public final Object eventObject;

    public RpcEvent(Type type, Object eventObject) {
        this.type = type;
        this.eventObject = eventObject;
    }
}
