/* Stand-in for the zone route client's result of parsing a call's routing key: user id, elastic id and target zone. */
package com.alipay.zoneclient.zoneapi.support;

public class ZoneRouteParserContext {

    private String uid;

    private String eid;

    private String targetZone;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }
}
