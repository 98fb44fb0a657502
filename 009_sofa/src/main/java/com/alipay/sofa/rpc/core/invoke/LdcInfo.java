/*
 * Mutable holder for four string values: target zone, uid, eid and the elastic flag.
 * AlipayRpcInvokeContext stores one instance under its LdcInfo key and reads it back by cast.
 * Every field starts null and changes only through its setter.
 */
package com.alipay.sofa.rpc.core.invoke;

/**
 * ldc info model
 */
public class LdcInfo {
    /**
     * 目标机房
     */
    private String targetZone;

    /**
     * 用户ID
     */
    private String uid;

    /**
     * 地点
     */
    private String eid;

    /**
     * api是否走了逻辑化寻址
     */
    private String elastic;

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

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

    public String getElastic() {
        return elastic;
    }

    public void setElastic(String elastic) {
        this.elastic = elastic;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and an unset field prints as 'null', so absent
        // and empty values stay apart in logs.
        return "LdcInfo{" +
                "targetZone='" + targetZone + '\'' +
                "| uid='" + uid + '\'' +
                "| eid='" + eid + '\'' +
                "| elastic='" + elastic + '\'' +
                '}';
    }
}
