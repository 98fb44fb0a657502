/*
 * Carries a command's outcome as a mutable success flag and message.
 */
package com.alipay.sofa.dynamic.module.api.command;

/**
 * Result of a dynamic module command: success flag and message.
 */
public class CommandResponse {

    /**
     * A new response counts as successful with a null message until fail is called.
     */
    private boolean success = true;

    private String  message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public CommandResponse success(String message) {
        this.success = true;
        this.message = message;
        return this;
    }

    public CommandResponse fail(String message) {
        this.success = false;
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        // Prints "success" or "fail", followed by ": " and the message when there is one, for
        // example "fail: unzip failed".
        return (success ? "success" : "fail") + (message == null ? "" : ": " + message);
    }
}
