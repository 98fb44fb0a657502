/*
 * Wraps the multithreaded HttpClient pool with two atomic counters. The counters are raised and
 * lowered around the inherited acquire and release calls. Free connections are derived as the pool
 * size minus the in-use count. The counts stay balanced as long as each connection obtained here
 * is later released here.
 */
package com.alipay.sofa.rpc.remoting.ws.res;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Connection pool of the WS client that counts its connections in use and the threads waiting
 * for one, for the pool line SofaXFireProxyFactory logs.
 */
public class MonitoredHttpConnectionManager extends MultiThreadedHttpConnectionManager {

    private final AtomicInteger inUse   = new AtomicInteger();
    private final AtomicInteger waiting = new AtomicInteger();

    @Override
    public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration,
                                                   long timeout)
                                                                throws ConnectionPoolTimeoutException {
        // A thread counts as waiting for the whole call, including a wait that ends in
        // ConnectionPoolTimeoutException. The finally block lowers the count in both cases, while
        // inUse rises only on success.
        waiting.incrementAndGet();
        try {
            HttpConnection connection = super.getConnectionWithTimeout(hostConfiguration, timeout);
            inUse.incrementAndGet();
            return connection;
        } finally {
            waiting.decrementAndGet();
        }
    }

    @Override
    public void releaseConnection(HttpConnection conn) {
        super.releaseConnection(conn);
        inUse.decrementAndGet();
    }

    public int getTotalConnectionsInPool() {
        return getConnectionsInPool();
    }

    public int getFreeConnectionsInPool() {
        // Clamped at zero because the pool size and the counter are read separately and can
        // briefly disagree: pool 5 with inUse 6 gives 0, not -1.
        return Math.max(0, getConnectionsInPool() - inUse.get());
    }

    public int getWaitingThreadsInPool() {
        return waiting.get();
    }
}
