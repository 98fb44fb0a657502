/* Stand-in for the remoting layer's connection event handler. */
package com.alipay.remoting;

public interface ConnectionEventProcessor {

    void onEvent(String remoteAddr, Connection conn);
}
