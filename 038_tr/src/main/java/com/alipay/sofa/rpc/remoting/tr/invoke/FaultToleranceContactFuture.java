/*
 * Wraps a remoting response future so that results pass through unchanged, while a
 * RemotingException raised while waiting is first counted in the call's InvocationStat and then
 * rethrown. isDone and both get variants delegate to the wrapped future, and a null stat turns
 * counting off.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;

/**
 * The future of a TR call that counts a timeout or remoting failure in the call statistics.
 */
public class FaultToleranceContactFuture extends RpcResponseFuture {

    private final RpcResponseFuture future;
    private final InvocationStat    invocationStat;

    public FaultToleranceContactFuture(RpcResponseFuture future, InvocationStat invocationStat) {
        // The superclass is built with nulls because the overridden methods all delegate to the
        // wrapped future.
        super(null, null);
        this.future = future;
        this.invocationStat = invocationStat;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Object get(int timeoutMillis) throws RemotingException, InterruptedException {
        try {
            // A timeout is recorded the same way as any other remoting failure; an
            // InterruptedException passes through without being counted.
            return future.get(timeoutMillis);
        } catch (InvokeTimeoutException e) {
            record(e);
            throw e;
        } catch (RemotingException e) {
            record(e);
            throw e;
        }
    }

    @Override
    public Object get() throws RemotingException, InterruptedException {
        try {
            return future.get();
        } catch (RemotingException e) {
            record(e);
            throw e;
        }
    }

    private void record(Throwable t) {
        if (invocationStat != null) {
            invocationStat.recordException(t);
        }
    }
}
