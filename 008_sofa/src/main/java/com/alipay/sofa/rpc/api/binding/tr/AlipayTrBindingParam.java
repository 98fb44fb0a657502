/*
 * Holds the full set of TR binding options for one binding on top of what TrBindingParam stores:
 * connection retry, sync-transaction handler, group, priority and quality numbers, VIP routing,
 * port and compatibility data, elastic timeout, interface version and publishing flags. Most
 * members are plain accessors over fields with fixed defaults. The logic lies in isHealthyDestine,
 * which reads testUrl, targetUrl, vipUrl, vipOnly and the address wait time to return a boolean.
 * It also lies in equals, hashCode and toString, which each cover a different subset of the local
 * and inherited fields.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;
import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.alipay.sofa.runtime.spi.service.InterfaceVersionAcquire;
import com.google.common.base.Strings;

/**
 * TR的绑定参数
 */

public class AlipayTrBindingParam extends TrBindingParam implements AlipayRpcBindingParam<TrBindingMethodInfo>,
                                                       InterfaceVersionAcquire {

    /**
     * 该字段标识连服务端连不上之后的重试次数
     */
    private int               clientConnectionRetry = 3;

    /**
     * 同步事务处理类
     */
    private String            syncTxHandlerClass;

    /**
     * 同步事务处理类容器类
     */
    private String            syncTxHandlerBeanRef;

    /**
     * Sofa3的分组
     */
    private String            groupId;
    /**
     * 同步事务处理对象
     */
    private Object            syncTxHandler;

    //默认处理优先级
    private int               priority              = 0;
    //默认业务质量等级
    private int               quality               = 0;
    //默认可靠等级
    private String            reliable              = "false";
    /**
     * vip地址
     */
    private String            vipUrl;

    /**
     * SOFA3服务注册开关
     */
    protected boolean         vipEnforce            = false;

    /**
     * SOFA3-VIP环境开关
     */
    protected boolean         vipOnly               = false;

    /**
     * 端口信息，兼容TR和WS
     */
    protected String          port;

    /**
     * 某些版本bolt发布地址中自带序列化信息,如: bolt://127.0.0.1:12200?codeC=hessian2 <br>
     */
    protected String          compatibleServiceUrl;

    /**
     * 部分场景可能引用原始url中的端口信息
     */
    protected String          compatibleWSDLPort;

    /**
     * 是否SOFA3模式下绑定，默认false
     */
    protected boolean         isSofa3Binding;

    /**
     * Held as a plain Object so any filter type fits; this class only stores and returns it, and
     * leaves it out of equals, hashCode and toString.
     */
    protected Object          addressFilter;

    /**
     * 超时时间是否启用用户配置的集群时延
     */
    protected boolean         timeoutInMultiple;

    /**
     * 服务提供端的listener
     */
    protected Object          serviceListener;

    /**
     * 超时时间-弹性化tr协议使用
     */
    private long              elasticProxyTimeout   = -1;

    // 服务的版本号,默认设为1.0
    protected String          interfaceVersion      = "1.0";
    /**
     * 只走ZProxy节点
     */
    protected boolean         zpOnly                = false;

    /**
     * Defaults to false; like zpOnly, interfaceVersion and elasticProxyTimeout, it plays no part
     * in equals or hashCode.
     */
    private boolean           onlyPublishInCloud    = false;

    /**
     * Returns the connection retry count, 3 unless set; it is compared by equals and mixed into
     * hashCode.
     */
    public int getClientConnectionRetry() {
        return clientConnectionRetry;
    }

    public void setClientConnectionRetry(int clientConnectionRetry) {
        this.clientConnectionRetry = clientConnectionRetry;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Reliability is kept as a String defaulting to "false", not as a boolean, so equals compares
     * it as text and hashCode uses String.hashCode.
     */
    public String getReliable() {
        return reliable;
    }

    public void setReliable(String reliable) {
        this.reliable = reliable;
    }

    public String getSyncTxHandlerClass() {
        return syncTxHandlerClass;
    }

    public void setSyncTxHandlerClass(String syncTxHandlerClass) {
        this.syncTxHandlerClass = syncTxHandlerClass;
    }

    public String getSyncTxHandlerBeanRef() {
        return syncTxHandlerBeanRef;
    }

    public void setSyncTxHandlerBeanRef(String syncTxHandlerBeanRef) {
        this.syncTxHandlerBeanRef = syncTxHandlerBeanRef;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * The handler object is compared through its own equals, so two params match only if their
     * handlers do.
     */
    public Object getSyncTxHandler() {
        return syncTxHandler;
    }

    public void setSyncTxHandler(Object syncTxHandler) {
        this.syncTxHandler = syncTxHandler;
    }

    /**
     * A null or empty VIP URL makes isHealthyDestine return false unless its test-run branch
     * applies.
     */
    @Override
    public String getVipUrl() {
        return vipUrl;
    }

    @Override
    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    @Override
    public boolean isVipEnforce() {
        return vipEnforce;
    }

    @Override
    public void setVipEnforce(boolean vipEnforce) {
        this.vipEnforce = vipEnforce;
    }

    /**
     * This flag matters in isHealthyDestine only together with a non-empty vipUrl; with both set,
     * the address wait time is ignored.
     */
    @Override
    public boolean isVipOnly() {
        return vipOnly;
    }

    @Override
    public void setVipOnly(boolean vipOnly) {
        this.vipOnly = vipOnly;
    }

    /**
     * Port is held as a String, not a number; equals compares it as text.
     */
    @Override
    public String getPort() {
        return this.port;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * 某些版本bolt发布地址中自带序列化信息,如: bolt://127.0.0.1:12200?codeC=hessian2 <br>
     */
    @Override
    public String getCompatibleServiceUrl() {
        return compatibleServiceUrl;
    }

    /**
     * 某些版本bolt发布地址中自带序列化信息,如: bolt://127.0.0.1:12200?codeC=hessian2 <br>
     */
    @Override
    public void setCompatibleServiceUrl(String compatibleServiceUrl) {
        this.compatibleServiceUrl = compatibleServiceUrl;
    }

    /**
     * 部分场景可能引用原始url中的端口信息
     */
    @Override
    public String getCompatibleWSDLPort() {
        return compatibleWSDLPort;
    }

    /**
     * 部分场景可能引用原始url中的端口信息
     */
    @Override
    public void setCompatibleWSDLPort(String compatibleWSDLPort) {
        this.compatibleWSDLPort = compatibleWSDLPort;
    }

    public boolean isSofa3Binding() {
        return isSofa3Binding;
    }

    /**
     * The parameter name differs from the field, but it sets isSofa3Binding, which toString prints
     * under the label isCE3Binding.
     */
    public void setSofa3Binding(boolean isCE3Binding) {
        this.isSofa3Binding = isCE3Binding;
    }

    /**
     * 超时时间-弹性化tr协议使用
     *
     * @return
     */
    public long getElasticProxyTimeout() {
        // Stays -1 unless a caller sets it; nothing in this class interprets the value.
        return elasticProxyTimeout;
    }

    /**
     * 超时时间-弹性化tr协议使用
     *
     * @param elasticProxyTimeout
     */
    public void setElasticProxyTimeout(long elasticProxyTimeout) {
        this.elasticProxyTimeout = elasticProxyTimeout;
    }

    public boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    @Override
    public void setTimeoutInMultiple(boolean timeoutInMultiple) {
        this.timeoutInMultiple = timeoutInMultiple;
    }

    @Override
    public boolean isZpOnly() {
        return zpOnly;
    }

    @Override
    public void setZpOnly(boolean value) {
        this.zpOnly = value;
    }

    @Override
    public boolean isOnlyPublishInCloud() {
        return onlyPublishInCloud;
    }

    @Override
    public void setOnlyPublishInCloud(boolean onlyPublishInCloud) {
        this.onlyPublishInCloud = onlyPublishInCloud;
    }

    /**
     * The version defaults to "1.0" and is not compared in equals or mixed into hashCode.
     */
    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public String getInterfaceVersion() {
        return this.interfaceVersion;
    }

    /**
     * Returns true in three cases, checked in order. First, RouteUtil reports test-run mode for
     * appName and both testUrl and targetUrl are non-empty. Second, vipUrl is non-empty and
     * vipOnly is set. Third, vipUrl is non-empty and getAddressWaitTime() is 0.
     * Strings.isNullOrEmpty treats "" like null. Example: vipUrl set, vipOnly false and wait time
     * 3000 gives false; the same with wait time 0 gives true; no vipUrl outside test-run mode
     * gives false.
     */
    public boolean isHealthyDestine(String appName) {
        boolean need;
        // 测试运行模式下需要同时配置了testUrl和targetUrl
        if (RouteUtil.isTestRunMode(appName) && !Strings.isNullOrEmpty(testUrl)
            && !Strings.isNullOrEmpty(targetUrl)) {
            need = true;
        } else if (!Strings.isNullOrEmpty(vipUrl) && vipOnly) {
            need = true;
        } else if (!Strings.isNullOrEmpty(vipUrl)) {
            // 配置了vipUrl，且地址等待时间为0时才需要
            if (getAddressWaitTime() != 0) {
                need = false;
            } else {
                need = true;
            }
        } else {
            need = false;
        }
        return need;
    }

    /**
     * Stored and returned as given; no other method here reads it.
     */
    public Object getAddressFilter() {
        return addressFilter;
    }

    @Override
    public void setAddressFilter(Object addressFilter) {
        this.addressFilter = addressFilter;
    }

    /**
     * The listener takes part in equals through this getter but not in hashCode or toString.
     */
    public Object getServiceListener() {
        return serviceListener;
    }

    @Override
    public void setServiceListener(Object serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * Compares the local fields first, then targetUrl directly, then inherited values through
     * getters: timeouts, connection count, address wait time, retries, weights, callback settings,
     * type, generic interface, listener, serialize type, thread pool and method infos. A null
     * field matches only null. It does not call super.equals. testUrl, addressFilter,
     * timeoutInMultiple, elasticProxyTimeout, interfaceVersion, zpOnly and onlyPublishInCloud are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlipayTrBindingParam that = (AlipayTrBindingParam) o;

        if (clientConnectionRetry != that.clientConnectionRetry) {
            return false;
        }
        if (isSofa3Binding != that.isSofa3Binding) {
            return false;
        }
        if (priority != that.priority) {
            return false;
        }
        if (quality != that.quality) {
            return false;
        }
        if (vipEnforce != that.vipEnforce) {
            return false;
        }
        if (vipOnly != that.vipOnly) {
            return false;
        }
        if (compatibleServiceUrl != null ? !compatibleServiceUrl.equals(that.compatibleServiceUrl)
            : that.compatibleServiceUrl != null) {
            return false;
        }
        if (vipUrl != null ? !vipUrl.equals(that.vipUrl) : that.vipUrl != null) {
            return false;
        }
        if (targetUrl != null ? !targetUrl.equals(that.targetUrl) : that.targetUrl != null) {
            return false;
        }
        if (compatibleWSDLPort != null ? !compatibleWSDLPort.equals(that.compatibleWSDLPort)
            : that.compatibleWSDLPort != null) {
            return false;
        }
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) {
            return false;
        }
        if (port != null ? !port.equals(that.port) : that.port != null) {
            return false;
        }
        if (reliable != null ? !reliable.equals(that.reliable) : that.reliable != null) {
            return false;
        }
        if (syncTxHandler != null ? !syncTxHandler.equals(that.syncTxHandler) : that.syncTxHandler != null) {
            return false;
        }
        if (syncTxHandlerBeanRef != null ? !syncTxHandlerBeanRef.equals(that.syncTxHandlerBeanRef)
            : that.syncTxHandlerBeanRef != null) {
            return false;
        }
        if (syncTxHandlerClass != null ? !syncTxHandlerClass.equals(that.syncTxHandlerClass)
            : that.syncTxHandlerClass != null) {
            return false;
        }
        // From here on, values held by TrBindingParam are read through its getters rather than its
        // fields.
        if (getClientTimeout() != that.getClientTimeout()) {
            return false;
        }
        if (getClientConnectionTimeout() != that.getClientConnectionTimeout()) {
            return false;
        }
        if (getClientConnectionNum() != that.getClientConnectionNum()) {
            return false;
        }
        if (getClientIdleTimeout() != that.getClientIdleTimeout()) {
            return false;
        }
        if (getClientReadIdleTimeout() != that.getClientReadIdleTimeout()) {
            return false;
        }
        if (getAddressWaitTime() != that.getAddressWaitTime()) {
            return false;
        }
        if (getRetries() != that.getRetries()) {
            return false;
        }
        if (getWeight() != that.getWeight()) {
            return false;
        }
        if (getWarmUpWeight() != that.getWarmUpWeight()) {
            return false;
        }
        if (getWarmUpTime() != that.getWarmUpTime()) {
            return false;
        }
        if (getCallbackClass() != null ? !getCallbackClass().equals(that.getCallbackClass()) : that
            .getCallbackClass() != null) {
            return false;
        }
        if (getCallbackRef() != null ? !getCallbackRef().equals(that.getCallbackRef()) : that
            .getCallbackRef() != null) {
            return false;
        }
        if (getCallbackHandler() != null ? !getCallbackHandler().equals(that.getCallbackHandler()) : that
            .getCallbackHandler() != null) {
            return false;
        }
        if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) {
            return false;
        }
        if (getGenericInterface() != null ? !getGenericInterface().equals(that.getGenericInterface()) : that
            .getGenericInterface() != null) {
            return false;
        }

        if (getServiceListener() != null ? !getServiceListener().equals(that.getServiceListener()) : that
            .getServiceListener() != null) {
            return false;
        }

        if (getSerializeType() != null ? !getSerializeType().equals(that.getSerializeType()) : that
            .getSerializeType() != null) {
            return false;
        }

        if (getThreadPool() != null ? !getThreadPool().equals(that.getThreadPool()) : that.getThreadPool() != null) {
            return false;
        }

        // Method infos are compared as a whole through the collection's own equals.
        if (getMethodInfos() != null ? !getMethodInfos().equals(that.getMethodInfos()) : that.getMethodInfos() != null) {
            return false;
        }

        return true;
    }

    /**
     * Starts from TrBindingParam's hashCode and folds in the local fields plus targetUrl with the
     * multiply-by-31 step, counting null as 0 and booleans as 1 or 0. Example: with a super hash h
     * and clientConnectionRetry 3, the second statement gives 31h + 3. Int overflow wraps around,
     * which is fine for a hash value.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + clientConnectionRetry;
        result = 31 * result + (syncTxHandlerClass != null ? syncTxHandlerClass.hashCode() : 0);
        result = 31 * result + (syncTxHandlerBeanRef != null ? syncTxHandlerBeanRef.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (syncTxHandler != null ? syncTxHandler.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + quality;
        result = 31 * result + (reliable != null ? reliable.hashCode() : 0);
        result = 31 * result + (vipUrl != null ? vipUrl.hashCode() : 0);
        result = 31 * result + (targetUrl != null ? targetUrl.hashCode() : 0);
        result = 31 * result + (vipEnforce ? 1 : 0);
        result = 31 * result + (vipOnly ? 1 : 0);
        result = 31 * result + (port != null ? port.hashCode() : 0);
        result = 31 * result + (compatibleServiceUrl != null ? compatibleServiceUrl.hashCode() : 0);
        result = 31 * result + (compatibleWSDLPort != null ? compatibleWSDLPort.hashCode() : 0);
        result = 31 * result + (isSofa3Binding ? 1 : 0);
        return result;
    }

    /**
     * Prints a subset of this class's own fields and nothing inherited, not even targetUrl; the
     * labels vip_enforce, vip_only and isCE3Binding differ from the field names they show.
     */
    @Override
    public String toString() {
        return "AlipayTrBindingParam{" +
            "clientConnectionRetry=" + clientConnectionRetry +
            ", syncTxHandlerClass='" + syncTxHandlerClass + '\'' +
            ", syncTxHandlerBeanRef='" + syncTxHandlerBeanRef + '\'' +
            ", groupId='" + groupId + '\'' +
            ", syncTxHandler=" + syncTxHandler +
            ", priority=" + priority +
            ", quality=" + quality +
            ", reliable='" + reliable + '\'' +
            ", vipUrl='" + vipUrl + '\'' +
            ", vip_enforce=" + vipEnforce +
            ", vip_only=" + vipOnly +
            ", port='" + port + '\'' +
            ", compatibleServiceUrl='" + compatibleServiceUrl + '\'' +
            ", compatibleWSDLPort='" + compatibleWSDLPort + '\'' +
            ", isCE3Binding=" + isSofa3Binding +
            '}';
    }

}
