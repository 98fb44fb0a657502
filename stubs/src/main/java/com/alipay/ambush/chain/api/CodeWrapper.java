/* Stand-in for the call wrapper of the traffic data-collection agent: the call to run and a way to replace its arguments. */
package com.alipay.ambush.chain.api;

public interface CodeWrapper {

    void setMethodArguments(Object[] arguments);

    Object call() throws Exception;
}
