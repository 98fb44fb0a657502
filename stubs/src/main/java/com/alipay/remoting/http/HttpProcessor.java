/* Stand-in for the remoting layer's handler of one HTTP path. */
package com.alipay.remoting.http;

import java.util.concurrent.Executor;

public interface HttpProcessor {

    void handleRequest(HttpRequestWrapper httpRequestWrapper, HttpResponseWrapper httpResponseWrapper)
                                                                                                     throws Exception;

    Executor getExecutor();
}
