/* Stand-in for the remoting layer's server-side view of one request: the caller and the call context. */
package com.alipay.remoting;

public interface BizContext {

    String getRemoteAddress();

    String getRemoteHost();

    int getRemotePort();

    Connection getConnection();

    InvokeContext getInvokeContext();
}
