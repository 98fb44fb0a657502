/* Stand-in for the message-event client: in-process publisher and subscriber adapters; a subscriber receives what publishers of its topic send. */
package com.alipay.common.event;

public class Result {
    private final boolean success;
    private final String  errorReason;

    public Result(boolean success, String errorReason) {
        this.success = success;
        this.errorReason = errorReason;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
