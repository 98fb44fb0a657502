/* Stand-in for the RPC core's fault-tolerance statistics: calls and failures of one service at one address. */
package com.alipay.sofa.rpc.fault.tolerance.invocation;

import java.util.concurrent.atomic.AtomicLong;

public class InvocationStat {

    private final String     key;
    private final AtomicLong calls      = new AtomicLong();
    private final AtomicLong exceptions = new AtomicLong();

    public InvocationStat(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void recordCall() {
        calls.incrementAndGet();
    }

    public void recordException(Throwable t) {
        exceptions.incrementAndGet();
    }

    public long getCallCount() {
        return calls.get();
    }

    public long getExceptionCount() {
        return exceptions.get();
    }
}
