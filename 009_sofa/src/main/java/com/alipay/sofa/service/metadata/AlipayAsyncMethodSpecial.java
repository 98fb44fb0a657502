/*
 * Extends the per-method async settings with fields for reliable calls: a sync-transaction flag, a
 * retry value, a re-ack flag and a reliable-callback flag. SofaServiceMetadata scans these entries
 * to decide whether a service has reliable calls or callbacks, and marks itself reliableSynTx when
 * a syncTx entry is added.
 */
package com.alipay.sofa.service.metadata;

import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;

/**
 * @Description:一致性服务参数
 */
public class AlipayAsyncMethodSpecial extends AsyncMethodSpecial {

    private boolean                                  syncTx          = false;
    
    /**
     * Defaults to -1 until setRetry is called.
     */
    private int                                      retry           = -1;
    private boolean                                  reAck           = false;               // 是否重ack
    
    private boolean isReliableCallback;

	/**
	 * Case-insensitive comparison, so a type of "RELIABLE" also counts; a null type returns false.
	 */
	public boolean isReliable(){
        return "reliable".equalsIgnoreCase(getType());
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public boolean isReAck() {
        return reAck;
    }

    public void setReAck(boolean reAck) {
        this.reAck = reAck;
    }
    
    public boolean isSyncTx() {
        return syncTx;
    }
    public void setSyncTx(boolean syncTx) {
        this.syncTx = syncTx;
    }

    public boolean isReliableCallback() {
        return isReliableCallback;
    }

    public void setReliableCallback(boolean isReliableCallback) {
        this.isReliableCallback = isReliableCallback;
    }

}
