/*
 * Holds the configuration of a web-service binding: HTTP retry, timeout and connection-pool limits
 * as raw strings, VIP address settings, a port, compatibility URLs, an address wait time and a few
 * flags. Apart from isHealthyDestine, it is plain state with accessors and no validation.
 * isHealthyDestine combines the inherited testUrl with vipUrl, vipOnly and addressWaitTime into
 * one boolean for a given application name. equals, hashCode and toString all use the same
 * fourteen fields. WsBinding uses this hashCode as its binding hash, so those fields decide
 * whether two bindings hash alike.
 */
package com.alipay.sofa.rpc.api.binding.xfire;

import com.alipay.sofa.rpc.api.binding.AbstractRpcBindingParam;
import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;
import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.google.common.base.Strings;

/**
 * WS Binding Param.
 *
 */
public class WsBindingParam extends AbstractRpcBindingParam implements AlipayRpcBindingParam {
    /**
     * Numeric HTTP settings are kept as the strings supplied. Nothing here parses or range-checks
     * them, so a value such as "abc" is stored and compared as text.
     */
    private String  retryCount;
    private String  httpTimeout;
    private String  httpConnectionTimeout;
    private String  httpConnectionManagerTimeout;
    private String  maxConnPerHost;
    private String  maxTotalConnections;
    private String  overrideTypes;
    private String  vipUrl;
    /**
     * Both VIP flags default to false. vipOnly is read by isHealthyDestine; vipEnforce is used
     * only by its accessors, equals, hashCode and toString.
     */
    protected boolean vipEnforce = false;
    protected boolean vipOnly = false;
    protected String port;
    protected String compatibleServiceUrl;
    protected String compatibleWSDLPort;
    /**
     * Defaults to 0, which isHealthyDestine treats as a reason to return true when vipUrl is set
     * and vipOnly is not.
     */
    protected int addressWaitTime;
    /**
     * addressFilter, serviceListener, elasticProxyTimeout, timeoutInMultiple, zpOnly and
     * onlyPublishInCloud are left out of equals, hashCode and toString, so two params that differ
     * only in these fields compare equal.
     */
    protected Object addressFilter;
    protected Object serviceListener;
    private String  elasticProxyTimeout;
    protected boolean timeoutInMultiple;


    //只使用 zp
    protected boolean zpOnly = false;
    /**
     * Unlike the neighbouring flags this one is private, so subclasses reach it only through its
     * accessors.
     */
    private boolean onlyPublishInCloud = false;
    /**
     * get binding type
     */
    @Override
    public BindingType getBindingType() {
        // Returns the same static instance that WsBinding reports, not a new BindingType.
        return WsBinding.WS_BINDING_TYPE;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(String retryCount) {
        this.retryCount = retryCount;
    }

    public String getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(String httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    public void setHttpConnectionTimeout(String httpConnectionTimeout) {
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    public String getHttpConnectionManagerTimeout() {
        return httpConnectionManagerTimeout;
    }

    public void setHttpConnectionManagerTimeout(String httpConnectionManagerTimeout) {
        this.httpConnectionManagerTimeout = httpConnectionManagerTimeout;
    }

    public String getMaxConnPerHost() {
        return maxConnPerHost;
    }

    public void setMaxConnPerHost(String maxConnPerHost) {
        this.maxConnPerHost = maxConnPerHost;
    }

    public String getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public void setMaxTotalConnections(String maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public String getOverrideTypes() {
        return overrideTypes;
    }

    public void setOverrideTypes(String overrideTypes) {
        this.overrideTypes = overrideTypes;
    }

    /**
     * get vip url
     *
     * @return vip url
     */
    public String getVipUrl() {
        return vipUrl;
    }

    /**
     * set vip url
     *
     * @param vipUrl
     *            vip url.
     */
    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    /**
     * is vip mode enforcing?
     *
     * @return boolean
     */
    public boolean isVipEnforce() {
        return vipEnforce;
    }

    /**
     * set vip enforce
     *
     * @param vipEnforce
     *            boolean enforce
     */
    public void setVipEnforce(boolean vipEnforce) {
        this.vipEnforce = vipEnforce;
    }

    public boolean isVipOnly() {
        return vipOnly;
    }

    public void setVipOnly(boolean vipOnly) {
        this.vipOnly = vipOnly;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCompatibleServiceUrl() {
        return compatibleServiceUrl;
    }

    public void setCompatibleServiceUrl(String compatibleServiceUrl) {
        this.compatibleServiceUrl = compatibleServiceUrl;
    }

    public String getCompatibleWSDLPort() {
        return compatibleWSDLPort;
    }

    public void setCompatibleWSDLPort(String compatibleWSDLPort) {
        this.compatibleWSDLPort = compatibleWSDLPort;
    }

    /**
     * isHealthyDestine reads the wait time through this getter, so a subclass override would
     * change that decision.
     */
    public int getAddressWaitTime() {
        return addressWaitTime;
    }

    public void setAddressWaitTime(int addressWaitTime) {
        this.addressWaitTime = addressWaitTime;
    }

    public String getElasticProxyTimeout() {
        return elasticProxyTimeout;
    }

    public void setElasticProxyTimeout(String elasticProxyTimeout) {
        this.elasticProxyTimeout = elasticProxyTimeout;
    }

    public boolean isZpOnly() {
        return zpOnly;
    }

    public void setZpOnly(boolean zpOnly) {
        this.zpOnly = zpOnly;
    }

    /**
     * Checks three cases in order, and the first one that applies sets the result; otherwise it
     * returns false. The cases are: appName in test-run mode with a non-empty inherited testUrl; a
     * non-empty vipUrl with vipOnly set; a non-empty vipUrl with an address wait time of exactly
     * 0.
     */
    public boolean isHealthyDestine(String appName) {
        boolean need = false;
        // The test-run branch wins even when vipUrl is empty; Strings.isNullOrEmpty treats null
        // and "" alike.
        if (RouteUtil.isTestRunMode(appName) && !Strings.isNullOrEmpty(testUrl)) {
            need = true;
        } else if (!Strings.isNullOrEmpty(vipUrl) && vipOnly) {
            need = true;
        }else if(!Strings.isNullOrEmpty(vipUrl)){
            need = getAddressWaitTime()==0;
        }
        return need;
    }

    public Object getAddressFilter() {
        return addressFilter;
    }

    public void setAddressFilter(Object addressFilter) {
        this.addressFilter = addressFilter;
    }

    public Object getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(Object serviceListener) {
        this.serviceListener = serviceListener;
    }

    public boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    public void setTimeoutInMultiple(boolean timeoutInMultiple) {
        this.timeoutInMultiple = timeoutInMultiple;
    }

    public boolean isOnlyPublishInCloud() {
        return onlyPublishInCloud;
    }

    public void setOnlyPublishInCloud(boolean onlyPublishInCloud) {
        this.onlyPublishInCloud = onlyPublishInCloud;
    }

    @Override
    public String toString() {
        // Prints the same fourteen fields that equals compares, with the strings quoted; a null
        // value appears as the text null.
        final StringBuilder sb = new StringBuilder("WsBindingParam{");
        sb.append("retryCount='").append(retryCount).append('\'');
        sb.append(", httpTimeout='").append(httpTimeout).append('\'');
        sb.append(", httpConnectionTimeout='").append(httpConnectionTimeout).append('\'');
        sb.append(", httpConnectionManagerTimeout='").append(httpConnectionManagerTimeout).append('\'');
        sb.append(", maxConnPerHost='").append(maxConnPerHost).append('\'');
        sb.append(", maxTotalConnections='").append(maxTotalConnections).append('\'');
        sb.append(", overrideTypes='").append(overrideTypes).append('\'');
        sb.append(", vipUrl='").append(vipUrl).append('\'');
        sb.append(", vipEnforce=").append(vipEnforce);
        sb.append(", vipOnly=").append(vipOnly);
        sb.append(", port='").append(port).append('\'');
        sb.append(", compatibleServiceUrl='").append(compatibleServiceUrl).append('\'');
        sb.append(", compatibleWSDLPort='").append(compatibleWSDLPort).append('\'');
        sb.append(", addressWaitTime=").append(addressWaitTime);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a
        // WsBindingParam, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        WsBindingParam that = (WsBindingParam) o;

        // Primitive fields are compared with !=. super.equals is not called, so inherited state
        // such as testUrl does not affect equality.
        if (addressWaitTime != that.addressWaitTime) return false;
        if (vipEnforce != that.vipEnforce) return false;
        if (vipOnly != that.vipOnly) return false;
        // Each String pair counts as equal when both are null or when equals returns true; null
        // against a non-null value is unequal.
        if (compatibleServiceUrl != null ? !compatibleServiceUrl.equals(that.compatibleServiceUrl) : that.compatibleServiceUrl != null)
            return false;
        if (compatibleWSDLPort != null ? !compatibleWSDLPort.equals(that.compatibleWSDLPort) : that.compatibleWSDLPort != null)
            return false;
        if (httpConnectionManagerTimeout != null ? !httpConnectionManagerTimeout.equals(that.httpConnectionManagerTimeout) : that.httpConnectionManagerTimeout != null)
            return false;
        if (httpConnectionTimeout != null ? !httpConnectionTimeout.equals(that.httpConnectionTimeout) : that.httpConnectionTimeout != null)
            return false;
        if (httpTimeout != null ? !httpTimeout.equals(that.httpTimeout) : that.httpTimeout != null)
            return false;
        if (maxConnPerHost != null ? !maxConnPerHost.equals(that.maxConnPerHost) : that.maxConnPerHost != null)
            return false;
        if (maxTotalConnections != null ? !maxTotalConnections.equals(that.maxTotalConnections) : that.maxTotalConnections != null)
            return false;
        if (overrideTypes != null ? !overrideTypes.equals(that.overrideTypes) : that.overrideTypes != null)
            return false;
        if (port != null ? !port.equals(that.port) : that.port != null) return false;
        if (retryCount != null ? !retryCount.equals(that.retryCount) : that.retryCount != null)
            return false;
        if (vipUrl != null ? !vipUrl.equals(that.vipUrl) : that.vipUrl != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same fields as equals, so equal params hash alike. Null
        // strings add 0, and int overflow simply wraps.
        int result = retryCount != null ? retryCount.hashCode() : 0;
        result = 31 * result + (httpTimeout != null ? httpTimeout.hashCode() : 0);
        result = 31 * result + (httpConnectionTimeout != null ? httpConnectionTimeout.hashCode() : 0);
        result = 31 * result + (httpConnectionManagerTimeout != null ? httpConnectionManagerTimeout.hashCode() : 0);
        result = 31 * result + (maxConnPerHost != null ? maxConnPerHost.hashCode() : 0);
        result = 31 * result + (maxTotalConnections != null ? maxTotalConnections.hashCode() : 0);
        result = 31 * result + (overrideTypes != null ? overrideTypes.hashCode() : 0);
        result = 31 * result + (vipUrl != null ? vipUrl.hashCode() : 0);
        // A boolean adds 1 for true and 0 for false; for example, vipEnforce true after a running
        // result r gives 31*r+1.
        result = 31 * result + (vipEnforce ? 1 : 0);
        result = 31 * result + (vipOnly ? 1 : 0);
        result = 31 * result + (port != null ? port.hashCode() : 0);
        result = 31 * result + (compatibleServiceUrl != null ? compatibleServiceUrl.hashCode() : 0);
        result = 31 * result + (compatibleWSDLPort != null ? compatibleWSDLPort.hashCode() : 0);
        // addressWaitTime is added as is in the last step, so two params that differ only there
        // differ in hash by exactly that difference.
        result = 31 * result + addressWaitTime;
        return result;
    }
}
