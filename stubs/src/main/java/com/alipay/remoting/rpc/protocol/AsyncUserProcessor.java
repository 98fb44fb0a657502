/* Stand-in for the remoting layer's processor that answers through the AsyncContext. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;

public abstract class AsyncUserProcessor<T> extends AbstractUserProcessor<T> {

    @Override
    public abstract void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, T request);

    @Override
    public Object handleRequest(BizContext bizCtx, T request) throws Exception {
        throw new UnsupportedOperationException("async processor answers through the AsyncContext");
    }

    @Override
    public abstract String interest();

    @Override
    public boolean isAsync() {
        return true;
    }
}
