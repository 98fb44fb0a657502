/* Stand-in for the per-request settings of the TB remoting client: the timeout of one call. */
package com.taobao.remoting.impl;

public class RequestControlImpl {

    private final long timeout;

    public RequestControlImpl(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
