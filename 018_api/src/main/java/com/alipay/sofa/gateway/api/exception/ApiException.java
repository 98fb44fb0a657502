/*
 * An unchecked exception for gateway failures whose message can carry an error code and a
 * description.
 */
package com.alipay.sofa.gateway.api.exception;

/**
 * 网关调用异常，非受检异常。
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String errCode, String errMsg) {
        // The code and message are joined with a colon, so ("1001", "timeout") gives the message
        // "1001:timeout".
        super(errCode + ":" + errMsg);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiException(ApiErrorCode apiErrorCode) {
        // The numeric code is turned into a string, so the message follows the same
        // code:description form.
        this(String.valueOf(apiErrorCode.getCode()), apiErrorCode.getDesc());
    }
}
