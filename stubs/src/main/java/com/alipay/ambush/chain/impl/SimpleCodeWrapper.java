/* Stand-in for the call wrapper of the traffic data-collection agent that holds the arguments itself. */
package com.alipay.ambush.chain.impl;

import com.alipay.ambush.chain.api.CodeWrapper;

public abstract class SimpleCodeWrapper implements CodeWrapper {

    protected Object[] args;

    public SimpleCodeWrapper(Object[] args) {
        this.args = args;
    }

    @Override
    public void setMethodArguments(Object[] arguments) {
        this.args = arguments;
    }
}
