/*
 * Carries per-call addressing settings on top of SofaAddressContext: LDC and VIP switches, a
 * target zone, uid, city-wide flags, and the service, app, eid and elastic markers. Fields are set
 * and read only through plain getters and setters with no checks, so any value, including null, is
 * kept as given.
 */
package com.alipay.sofa.rpc.hookservice;

import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;

/**
 * LDC上下文
 *
 */
public class ZoneAddressContext extends SofaAddressContext {

    /**
     * Off by default, as is cityVipSwitch; vipSwitch and cityWide start on.
     */
    private boolean ldcSwitch   = false;

    /**
     * targetZone and uid default to an empty string, not null; serviceName, appName, eid and
     * isElastic stay null until set.
     */
    private String  targetZone  = "";

    private String  uid         = "";

    private boolean cityWide    = true;

    private boolean vipSwitch   = true;

    private boolean cityVipSwitch = false;

    private String  serviceName;

    private String  appName;

    private String eid;

    /**
     * Held as a String, not a boolean; this class does no parsing of it.
     */
    private String isElastic;

    public void setLdcSwitch(boolean ldcSwitch) {
        this.ldcSwitch = ldcSwitch;
    }

    public boolean isLdcSwitch() {
        return ldcSwitch;
    }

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

    public boolean isCityWide() {
        return cityWide;
    }

    public void setCityWide(boolean cityWide) {
        this.cityWide = cityWide;
    }

    public boolean isVipSwitch() {
        return vipSwitch;
    }

    public void setVipSwitch(boolean vipSwitch) {
        this.vipSwitch = vipSwitch;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isCityVipSwitch() {
        return cityVipSwitch;
    }

    public void setCityVipSwitch(boolean cityVipSwitch) {
        this.cityVipSwitch = cityVipSwitch;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getIsElastic() {
        return isElastic;
    }

    public void setIsElastic(String isElastic) {
        this.isElastic = isElastic;
    }

}
