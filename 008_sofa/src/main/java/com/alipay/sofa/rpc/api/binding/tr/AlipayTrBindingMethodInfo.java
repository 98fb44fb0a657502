/*
 * Per-method TR binding settings that add a reliable-callback flag, a re-ack flag, a retry count
 * and a sync-transaction flag to TrBindingMethodInfo; each is a plain field with an accessor pair,
 * and unset values keep the Java defaults of false and 0.
 */
package com.alipay.sofa.rpc.api.binding.tr;

public class AlipayTrBindingMethodInfo extends TrBindingMethodInfo {

    private boolean isReliableCallback;

    private boolean isReAck;

    private int     retry;

    private boolean isSyncTx;

    public boolean isReliableCallback() {
        return isReliableCallback;
    }

    public void setReliableCallback(boolean isReliableCallback) {
        this.isReliableCallback = isReliableCallback;
    }

    public boolean isReAck() {
        return isReAck;
    }

    public void setReAck(boolean isReAck) {
        this.isReAck = isReAck;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public boolean isSyncTx() {
        return isSyncTx;
    }

    public void setSyncTx(boolean isSyncTx) {
        this.isSyncTx = isSyncTx;
    }
}
