/* Stand-in for the remoting layer's server-side processor of one request class. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;

import java.util.concurrent.Executor;

public interface UserProcessor<T> {

    /** picks the executor of a request by its class name and header */
    interface ExecutorSelector {
        Executor select(String requestClass, Object requestHeader);
    }

    void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, T request);

    Object handleRequest(BizContext bizCtx, T request) throws Exception;

    String interest();

    Executor getExecutor();

    ExecutorSelector getExecutorSelector();

    boolean isAsync();
}
