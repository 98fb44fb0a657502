/*
 * Declares the extra binding settings that a TR-style binding param carries on top of
 * RpcBindingParam, typed by its method-info class: a VIP address and switches, port and
 * compatibility URL data, and routing and publishing flags, mostly as getter and setter pairs;
 * AlipayTrBindingParam implements it with plain fields.
 */
package com.alipay.sofa.rpc.api.binding;

public interface AlipayRpcBindingParam<T extends BindingMethodInfo> extends RpcBindingParam<T> {
    String getVipUrl();

    void setVipUrl(String vipUrl);

    /**
     * SOFA3服务注册开关
     */
    boolean isVipEnforce();

    /**
     * SOFA3服务注册开关
     */
    void setVipEnforce(boolean vip_enforce);

    /**
     * SOFA3-VIP环境开关
     */
    boolean isVipOnly();

    /**
     * SOFA3-VIP环境开关
     */
    void setVipOnly(boolean vip_only);

    /**
     * 端口信息，兼容TR和WS
     */
    String getPort();

    /**
     * 端口信息，兼容TR和WS
     */
    void setPort(String port);

    /**
     * 某些版本bolt发布地址中自带序列化信息,如: bolt://127.0.0.1:12200?codeC=hessian2 <br>
     */
    String getCompatibleServiceUrl();

    void setCompatibleServiceUrl(String compatibleServiceUrl);

    /**
     * 部分场景可能引用原始url中的端口信息
     */
    String getCompatibleWSDLPort();

    /**
     * 部分场景可能引用原始url中的端口信息
     */
    void setCompatibleWSDLPort(String compatibleWSDLPort);

    /**
     * The filter, the listener and the timeout-multiple flag are write-only at this level; the
     * implementing class adds their readers.
     */
    void setAddressFilter(Object addressFilter);

    void setServiceListener(Object serviceListener);

    void setTimeoutInMultiple(boolean timeoutInMultiple);

    /**
     * 只走ZProxy节点
     */
    boolean isZpOnly();

    /**
     * 只走ZProxy节点
     *
     * @param isZpOnly
     */
    void setZpOnly(boolean isZpOnly);

    /**
     * 只发布到ConfigServer上
     */
    boolean isOnlyPublishInCloud();

    /**
     * 只发布到ConfigServer上
     *
     * @param onlyPublishInCloud
     */
    void setOnlyPublishInCloud(boolean onlyPublishInCloud);
}
