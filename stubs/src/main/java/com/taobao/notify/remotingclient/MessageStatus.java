/* Stand-in for the notify consumer's answer on one message: roll back (redeliver) or not, and why. */
package com.taobao.notify.remotingclient;

public class MessageStatus {

    private boolean rollbackOnly;
    private String  reason;

    public void setRollbackOnly() {
        this.rollbackOnly = true;
    }

    public boolean isRollbackOnly() {
        return rollbackOnly;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
