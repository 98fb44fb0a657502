/* Stand-in for the remoting layer's processor that answers with its return value. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;

public abstract class SyncUserProcessor<T> extends AbstractUserProcessor<T> {

    @Override
    public abstract Object handleRequest(BizContext bizCtx, T request) throws Exception;

    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, T request) {
        throw new UnsupportedOperationException("sync processor answers through its return value");
    }

    @Override
    public abstract String interest();

    @Override
    public boolean isAsync() {
        return false;
    }
}
