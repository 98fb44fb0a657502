/* Stand-in for the remoting layer's pending call: waits for the response frame of one request id. */
package com.alipay.remoting;

import com.alipay.remoting.rpc.protocol.RpcResponseCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class InvokeFuture {

    private final int                id;

    private final InvokeContext      invokeContext;

    private final InvokeCallback     callback;

    private final ClassLoader        classLoader;

    private final CountDownLatch     latch    = new CountDownLatch(1);

    private final AtomicBoolean      executed = new AtomicBoolean();

    private volatile RpcResponseCommand response;

    private volatile Throwable       cause;

    public InvokeFuture(int id, InvokeContext invokeContext, InvokeCallback callback) {
        this.id = id;
        this.invokeContext = invokeContext;
        this.callback = callback;
        this.classLoader = Thread.currentThread().getContextClassLoader();
    }

    public int id() {
        return id;
    }

    public InvokeContext getInvokeContext() {
        return invokeContext;
    }

    public InvokeCallback getInvokeCallback() {
        return callback;
    }

    public ClassLoader getAppClassLoader() {
        return classLoader;
    }

    public void putResponse(RpcResponseCommand response) {
        this.response = response;
        latch.countDown();
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
        latch.countDown();
    }

    public Throwable getCause() {
        return cause;
    }

    public boolean isDone() {
        return latch.getCount() == 0;
    }

    /**
     * A timeout of zero or less waits with no limit here. Bolt's future passes the timeout
     * straight to the latch, so a timeout of zero returns at once.
     */
    public RpcResponseCommand waitResponse(long timeoutMillis) throws InterruptedException {
        if (timeoutMillis > 0) {
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } else {
            latch.await();
        }
        return response;
    }

    /** true the first time only, so a callback runs once even when a timeout and a response race */
    public boolean tryExecute() {
        return executed.compareAndSet(false, true);
    }
}
