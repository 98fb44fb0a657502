/* Stand-in for the zone route client's timeout failure. */
package com.alipay.zoneclient.zoneapi;

public class TimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
