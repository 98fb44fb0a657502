/* Stand-in for the RPC core's event listener, bound through a Guice set binder. */
package com.alipay.sofa.rpc.core.event;

public interface RpcEventListener {

    boolean support(RpcEvent event);

    void handleEvent(RpcEvent event);

    int order();
}
