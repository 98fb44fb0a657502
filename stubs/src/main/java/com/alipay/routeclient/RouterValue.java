/* Stand-in for the zone route client's routing key: a user id, and the elastic id for elastic routing. */
package com.alipay.routeclient;

public class RouterValue {

    private String uidValue;

    private String eid;

    public String getUidValue() {
        return uidValue;
    }

    public void setUidValue(String uidValue) {
        this.uidValue = uidValue;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    private boolean rpcGrayZoneFlag;

    public boolean isRpcGrayZoneFlag() {
        return rpcGrayZoneFlag;
    }

    public void setRpcGrayZoneFlag(boolean rpcGrayZoneFlag) {
        this.rpcGrayZoneFlag = rpcGrayZoneFlag;
    }

    private boolean elastic;

    public boolean isElastic() {
        return elastic;
    }

    public void setElastic(boolean elastic) {
        this.elastic = elastic;
    }
}
