/* Stand-in for the remoting layer's handle through which a processor answers a request later. */
package com.alipay.remoting;

public interface AsyncContext {

    void sendResponse(Object responseObject);
}
