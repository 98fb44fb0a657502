/*
 * Stands in the TR binding parameter hierarchy only to reject use: every getter and setter
 * declared here throws a RuntimeException whose message points callers to AlipayTrBindingParam.
 * Methods marked @Override replace implementations from TrBindingParam or AlipayRpcBindingParam,
 * so code that holds an instance through either supertype also fails on those calls. Nothing here
 * stores state. An instance can be created, but any call to a member declared in this class ends
 * the calling path with an unchecked exception.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;

/**
 * 已废弃：所有属性的读写都会抛出异常，请直接使用 AlipayTrBindingParam
 */
@Deprecated
public class TrBindingParamExt extends TrBindingParam implements AlipayRpcBindingParam<TrBindingMethodInfo> {

    /**
     * The getter and the setter both throw before touching any field, so this property can be
     * neither read nor written through this class. The same holds for each pair below.
     */
    @Deprecated
    public int getClientConnectionRetry() {
        // RuntimeException is unchecked, so callers get no compile-time signal and see the failure
        // only when this line runs.
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setClientConnectionRetry(int clientConnectionRetry) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public int getPriority() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setPriority(int priority) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public int getQuality() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setQuality(int quality) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public String getReliable() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setReliable(String reliable) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public String getSyncTxHandlerClass() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setSyncTxHandlerClass(String syncTxHandlerClass) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public String getSyncTxHandlerBeanRef() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setSyncTxHandlerBeanRef(String syncTxHandlerBeanRef) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public String getGroupId() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setGroupId(String groupId) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public Object getSyncTxHandler() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setSyncTxHandler(Object syncTxHandler) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public String getVipUrl() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setVipUrl(String vipUrl) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public boolean isVipEnforce() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setVipEnforce(boolean vipEnforce) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public boolean isVipOnly() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setVipOnly(boolean vipOnly) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public String getPort() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setPort(String port) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public String getCompatibleServiceUrl() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setCompatibleServiceUrl(String compatibleServiceUrl) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public String getCompatibleWSDLPort() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    @Deprecated
    public void setCompatibleWSDLPort(String compatibleWSDLPort) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    /**
     * The setter's parameter name differs from the property name; either way the argument is
     * ignored and the call throws.
     */
    @Deprecated
    public boolean isSofa3Binding() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Deprecated
    public void setSofa3Binding(boolean isCE3Binding) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    /**
     * Only the setter of addressFilter is declared here, so this class blocks only writes to that
     * property.
     */
    @Override
    @Deprecated
    public void setAddressFilter(Object addressFilter) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    public void setServiceListener(Object serviceListener) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    /**
     * Only the setter of timeoutInMultiple is declared here; the argument is discarded before the
     * throw.
     */
    @Override
    public void setTimeoutInMultiple(boolean timeoutInMultiple) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    public boolean isZpOnly() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    public void setZpOnly(boolean zpOnly) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    /**
     * Both accessors of onlyPublishInCloud throw, so through this class the flag can neither be
     * read nor fall back to any default.
     */
    @Override
    public boolean isOnlyPublishInCloud() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }

    @Override
    public void setOnlyPublishInCloud(boolean onlyPublishInCloud) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingParam");
    }
}
