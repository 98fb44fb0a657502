/* Stand-in for the notify subscription details of one message type. */
package com.taobao.notify.config;

public class SubscriptMsgDetailInfo {

    private boolean persistence;
    private long    waterMark;

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public long getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(long waterMark) {
        this.waterMark = waterMark;
    }
}
