/* Stand-in for the HSF call exception of the legacy TR protocol. */
package com.taobao.hsf.exception;

public class HSFException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HSFException(String message) {
        super(message);
    }

    public HSFException(String message, Throwable cause) {
        super(message, cause);
    }

    public HSFException(String message, String detail) {
        super(detail == null || detail.equals(message) ? message : message + ": " + detail);
    }
}
