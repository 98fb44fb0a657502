/*
 * Mutable description of one routable address, passed in lists to RouteAddressFilter
 * implementations that return a filtered list. It carries the call URL, a protocol URL also
 * exposed through the deprecated ip accessors, and weight and warm-up state. The weight, warm-up
 * and host fields are transient, so a serializer that honors the modifier carries only the URL,
 * params and service name fields.
 */
package com.alipay.sofa.service.api.route;

/**
 * 单个地址信息
 */
public class RouteAddressInfo {
    /** 实际调用的地址 */
    private String url;

    /** 协议地址 */
    private String protocolUrl;

    /** 协议+端口+上下文 */
    private String portAndContextUrl;

    /** 拓展accesskey参数 */
    private String params;

    /** 权重 */
    private transient int    weight = 100;

    /** 预热权重 */
    private transient int    warmUpWeight;

    /** 是否预热判断 */
    private transient boolean warmingUp;

    /** 预热时间 */
    private transient long   warmUpEndTime;

    /** 宿主 */
    private transient String hostMachine;

    /**
     * 当前调用服务的唯一名称
     */
    private String           serviceUniqueName;

    /**
     * Weight starts at 100 on construction, so any address whose weight is never set keeps 100.
     */
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWarmUpWeight() {
        return warmUpWeight;
    }

    public void setWarmUpWeight(int warmUpWeight) {
        this.warmUpWeight = warmUpWeight;
    }

    public boolean isWarmingUp() {
        return warmingUp;
    }

    public void setWarmingUp(boolean warmingUp) {
        this.warmingUp = warmingUp;
    }

    public long getWarmUpEndTime() {
        return warmUpEndTime;
    }

    public void setWarmUpEndTime(long warmUpEndTime) {
        this.warmUpEndTime = warmUpEndTime;
    }

    public String getHostMachine() {
        return hostMachine;
    }

    public void setHostMachine(String hostMachine) {
        this.hostMachine = hostMachine;
    }

    public String getServiceUniqueName() {
        return serviceUniqueName;
    }

    public void setServiceUniqueName(String serviceUniqueName) {
        this.serviceUniqueName = serviceUniqueName;
    }

    /**
     * Despite its name this returns protocolUrl, not url, so getIp and getProtocolUrl read the
     * same field.
     */
    @Deprecated
    public String getIp() {
        return protocolUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Writes protocolUrl even though the parameter is named url, so setIp never changes what
     * getUrl returns.
     */
    @Deprecated
    public void setIp(String url) {
        this.protocolUrl = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    /**
     * this.protocolUrl == this.ip
     *
     * @param protocolUrl
     */
    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public String getPortAndContextUrl() {
        return portAndContextUrl;
    }

    public void setPortAndContextUrl(String portAndContextUrl) {
        this.portAndContextUrl = portAndContextUrl;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Lists every field, transient ones included, so the log form shows weight and warm-up state
     * that serializers honoring transient drop.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RouteAddressInfo{");
        sb.append("url='").append(url).append('\'');
        sb.append(", protocolUrl='").append(protocolUrl).append('\'');
        sb.append(", portAndContextUrl='").append(portAndContextUrl).append('\'');
        sb.append(", params='").append(params).append('\'');
        sb.append(", weight=").append(weight);
        sb.append(", warmUpWeight=").append(warmUpWeight);
        sb.append(", warmingUp=").append(warmingUp);
        sb.append(", warmUpEndTime=").append(warmUpEndTime);
        sb.append(", hostMachine='").append(hostMachine).append('\'');
        sb.append(", serviceUniqueName='").append(serviceUniqueName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
