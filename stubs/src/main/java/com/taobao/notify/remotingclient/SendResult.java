/* Stand-in for the result of a notify send. */
package com.taobao.notify.remotingclient;

public class SendResult {

    private boolean          success;
    private String           errorMessage;
    private RuntimeException runtimeException;

    public SendResult(boolean success, String errorMessage, RuntimeException runtimeException) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.runtimeException = runtimeException;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RuntimeException getRuntimeException() {
        return runtimeException;
    }
}
