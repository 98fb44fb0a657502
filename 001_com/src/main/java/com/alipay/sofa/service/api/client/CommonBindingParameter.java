/*
 * Shared base for protocol binding parameters. It holds address-selection, listener, filter and
 * timeout flags common to every protocol, and each subclass fixes its protocol through
 * getBindingType. An HTTP parameter reports http and a TCPM parameter reports tcpm. By default
 * localFirst is true, every other flag is false, and the strings and objects stay null until set.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.service.api.BindingType;

/**
 * 服务绑定参数的公共基类
 * 
 *
 */
public abstract class CommonBindingParameter {
    protected String testURL;
    protected String compatibleVIPUrl;
    protected boolean localFirst               = true;
    /**
     * Typed as Object, so any value is accepted when set.
     */
    protected Object  serviceListener;
    protected boolean vip_only                 = false;
    protected boolean vip_enforce              = false;
    /**
     * Typed as Object like serviceListener, so no type check happens when it is set.
     */
    protected Object  addressFilter;
    /**
     * Private, unlike the other fields, so subclasses can read or change it only through its
     * accessors.
     */
    private boolean   timeoutInMultiple        = false;
    protected boolean zp_only                  = false;

    /**
     * 获取指定的BingingType
     * 
     * @return
     */
    public abstract BindingType getBindingType();

    /**
     * Returns null until setTestURL is called.
     */
    public String getTestURL() {
        return testURL;
    }

    /**
     * 设置测试地址url，在测试注册服务的时候使用,比如"http://ip1:port1,http://ip2:port2"
     *
     * @param testURL
     */
    public void setTestURL(String testURL) {
        this.testURL = testURL;
    }

    /**
     * 兼容VIP调用的URL
     *
     * @param compatibleVIPUrl
     */
    public void setCompatibleVIPUrl(String compatibleVIPUrl) {
        this.compatibleVIPUrl = compatibleVIPUrl;
    }

    public String getCompatibleVIPUrl() {
        return this.compatibleVIPUrl;
    }

    public boolean isLocalFirst() {
        return localFirst;
    }

    /** 优先调用本机房的服务，如果没有则调用其它机房的服务（默认true）
     * true : 其它机房的服务地址将被过滤掉 ---优先调用本机房的服务，如果没有则调用其它机房的服务
     * false: 其它机房的服务地址将被保留
     * @param localFirst
     */
    public void setLocalFirst(boolean localFirst) {
        this.localFirst = localFirst;
    }

    public Object getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(Object serviceListener) {
        this.serviceListener = serviceListener;
    }

    public boolean isVip_only() {
        return vip_only;
    }

    /**
     * 启用VIP地址模式
     * 没有特殊需求使用默认 false
     * @param vip_only
     */
    public void setVip_only(boolean vip_only) {
        this.vip_only = vip_only;
    }

    public boolean isVip_enforce() {
        return vip_enforce;
    }

    /**
     *  没有特殊需求使用默认 false
     * @param vip_enforce
     */
    public void setVip_enforce(boolean vip_enforce) {
        this.vip_enforce = vip_enforce;
    }

    public Object getAddressFilter() {
        return addressFilter;
    }

    /**
     * 业务地址过滤器，仅做测试使用。   --如果不清楚什么意思，切勿使用。
     *
     * @param addressFilter
     */
    public void setAddressFilter(Object addressFilter) {
        this.addressFilter = addressFilter;
    }

    public boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    /**
     * 是否将超时时间换算为倍数（默认false）
     * @param timeoutInMultiple
     */
    public void setTimeoutInMultiple(boolean timeoutInMultiple) {
        this.timeoutInMultiple = timeoutInMultiple;
    }

    public boolean isZp_only() {
        return zp_only;
    }

    /**
     * 用户慎用（默认false）
     *
     * @param zp_only
     */
    public void setZp_only(boolean zp_only) {
        this.zp_only = zp_only;
    }

}
