/* Stand-in for the zone route client's failure. */
package com.alipay.zoneclient.zoneapi;

public class ZoneClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ZoneClientException(String message) {
        super(message);
    }
}
