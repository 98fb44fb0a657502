/*
 * Extends the address context with the inputs that zone-based address selection reads: an on/off
 * switch, target and gray zones, consumer uid, city and VIP flags, and the service, app, eid and
 * elastic values. It is a plain bean with no logic, so the inherited pathway, address list and
 * disposed flag travel alongside these values unchanged. A fresh instance has ldcSwitch and
 * cityVipSwitch false and cityWide and vipSwitch true. targetZone, uid and targetGrayZone start as
 * empty strings.
 */
package com.alipay.sofa.rpc.ldc.common;

/**
 * 目前存在多个不同维度的因素会影响地址获取的行为
 * <p>
 * 1) LDC单元化开关
 * 2) 目标应用（appName）：即权威机房要不要做服务治理，处理有没有LDC规则
 * 3) 应用是否要异单元路由(同城灾备）权威机房的列表
 * 4) 当前应用允不允许跨城(即5单元内的流量能不能调用异城的服务）LDC规则哪里跟着变化
 * 5) 是否强制本区域优先(比较特殊）
 */
public class ZoneAddressContext extends SofaAddressContext {

    /**
     * 因素一：ldc单元化开关
     */
    private boolean ldcSwitch   = false;

    /**
     * 当前调用的目标机房名称：
     * 标识以下参数：
     * 1. 服务监控计算转发日志数据时以toAppName为key,保存当前IDC的别名
     * 2. 索引调用Triple链路的目标ZONE
     * ENV1 仅ZPROXY时生效：
     * 1. ZPROXY使用，表示需要远程传输到哪个zone去
     * 2. 这里的值来源于用户uid换城逻辑判断
     *
     * 目标zone, zproxy & ldc info解析之后的目标统一放在这里
     */
    private String targetZone   = "";

    /**
     * 因素二：当前客户端消费者uid配置: 不能为null
     */
    private String uid         = "";

    /**
     * 因素三:应用或者服务是否允许本城内单元化
     */
    private boolean cityWide    = true;

    /**
     * 因素四：当前请求应用/客户端是否支持跨城调用： 默认为true
     * 即 是否在当前IDC切不可用之后可以向其他同城机房中切流
     * 决定落地时使用VIP列表还是本城所有VIP列表
     */
    private boolean vipSwitch   = true;

    /**
     * 因素五：是否要强制同城
     */
    private boolean cityVipSwitch = false;

    /**
     * Unlike targetZone, uid and targetGrayZone, this field and the three string fields after it
     * start as null, so readers must handle an unset value.
     */
    private String  serviceName;

    private String  appName;

    /**
     * 因素六： 是否要跳过检测机制
     * 只在客户端特殊场景下可以配置
     */
    private String  eid;

    /**
     * This is held as a String, not a boolean, so it keeps whatever text the caller stored;
     * nothing here parses it.
     */
    private String  isElastic;

    /**
     * 因素七: target灰度单元化信息
     */
    private String targetGrayZone = "";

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

    /**
     * Returns the empty string until setUid is first called.
     */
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

    /**
     * Defaults to true, like cityWide, while cityVipSwitch defaults to false, so a caller that
     * sets none of them gets the broader of the two VIP behaviours.
     */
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

    public String getTargetGrayZone() {
        return targetGrayZone;
    }

    public void setTargetGrayZone(String targetGrayZone) {
        this.targetGrayZone = targetGrayZone;
    }
}
