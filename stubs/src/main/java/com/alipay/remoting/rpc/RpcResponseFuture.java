/* Stand-in for the remoting layer's future of a call made with invokeWithFuture. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.exception.RemotingException;

public class RpcResponseFuture {

    private final String       addr;

    private final InvokeFuture future;

    public RpcResponseFuture(String addr, InvokeFuture future) {
        this.addr = addr;
        this.future = future;
    }

    public boolean isDone() {
        return future.isDone();
    }

    public Object get(int timeoutMillis) throws RemotingException, InterruptedException {
        return RpcCodec.waitResult(future, timeoutMillis, addr);
    }

    public Object get() throws RemotingException, InterruptedException {
        return RpcCodec.waitResult(future, 0, addr);
    }
}
