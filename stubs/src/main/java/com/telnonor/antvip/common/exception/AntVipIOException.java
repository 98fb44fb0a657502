/* Stand-in for the VIP resolver's I/O failure. */
package com.telnonor.antvip.common.exception;

public class AntVipIOException extends Exception {

    private static final long serialVersionUID = 1L;

    public AntVipIOException(String message) {
        super(message);
    }
}
