/* Stand-in for the RPC core's thread holder of the future of the last call made with the future type. */
package com.alipay.sofa.rpc.api.future;

import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SofaResponseFuture {

    /** turns what the remoting future returns into a SofaResponse */
    public static class SofaResponseConverter {
        public SofaResponse convert(Object appResponse) {
            if (appResponse instanceof SofaResponse) {
                return (SofaResponse) appResponse;
            }
            SofaResponse response = new SofaResponse();
            response.setAppResponse(appResponse);
            return response;
        }
    }

    public static final ThreadLocal<RpcResponseFuture> future    = new ThreadLocal<RpcResponseFuture>();

    public static SofaResponseConverter               converter = new SofaResponseConverter();

    public static void setFuture(RpcResponseFuture responseFuture) {
        future.set(responseFuture);
    }

    private static RpcResponseFuture take(boolean clear) throws SofaRpcException {
        RpcResponseFuture f = future.get();
        if (clear) {
            future.remove();
        }
        if (f == null) {
            throw new SofaRpcException("No future found in the current thread, is the call type future?");
        }
        return f;
    }

    private static Object result(RpcResponseFuture f, long timeoutMillis) throws InterruptedException {
        Object raw;
        try {
            raw = f.get((int) timeoutMillis);
        } catch (InvokeTimeoutException e) {
            throw new SofaTimeOutException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new SofaRpcException(e.getMessage(), e);
        }
        SofaResponse response = converter.convert(raw);
        if (response.isError()) {
            throw new SofaRpcException(response.getErrorMsg());
        }
        Object app = response.getAppResponse();
        if (app instanceof Throwable) {
            throw new SofaRpcException(((Throwable) app).getMessage(), (Throwable) app);
        }
        return app;
    }

    public static Object getResponse(long timeoutMillis, boolean clear) throws SofaRpcException,
                                                                       InterruptedException {
        return result(take(clear), timeoutMillis);
    }

    public static Future getFuture(boolean clear) throws SofaRpcException {
        final RpcResponseFuture f = take(clear);
        return new Future<Object>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return f.isDone();
            }

            @Override
            public Object get() throws InterruptedException, ExecutionException {
                try {
                    return result(f, 0);
                } catch (SofaRpcException e) {
                    throw new ExecutionException(e);
                }
            }

            @Override
            public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                                                          TimeoutException {
                try {
                    return result(f, unit.toMillis(timeout));
                } catch (SofaTimeOutException e) {
                    throw new TimeoutException(e.getMessage());
                } catch (SofaRpcException e) {
                    throw new ExecutionException(e);
                }
            }
        };
    }

    public static Future getFuture() throws SofaRpcException {
        return getFuture(false);
    }
}
