/* Stand-in for the remoting layer's callback of an asynchronous call. */
package com.alipay.remoting;

import java.util.concurrent.Executor;

public interface InvokeCallback {

    void onResponse(Object result);

    void onException(Throwable e);

    Executor getExecutor();
}
