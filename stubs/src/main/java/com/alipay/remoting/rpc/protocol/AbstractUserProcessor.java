/* Stand-in for the remoting layer's processor base: no executor of its own, no selector. */
package com.alipay.remoting.rpc.protocol;

import java.util.concurrent.Executor;

public abstract class AbstractUserProcessor<T> implements UserProcessor<T> {

    protected ExecutorSelector executorSelector;

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public ExecutorSelector getExecutorSelector() {
        return executorSelector;
    }

    public void setExecutorSelector(ExecutorSelector executorSelector) {
        this.executorSelector = executorSelector;
    }
}
