/*
 * Service metadata extended with a version (default "1.0", checked whenever it is set), a protocol
 * (default "hessian"), VIP and zone routing settings, and reliable-messaging flags. Unique names
 * take the form interface:version[:uniqueId][@protocol]. For Sofa3 bindings the client timeout is
 * resolved from the method's own setting, then a global property, then -1. The reliable flags are
 * derived from the AlipayAsyncMethodSpecial entries in methodSpecialMap. The constructor sizes the
 * inherited address-wait latch according to the deployment mode.
 */
package com.alipay.sofa.service.metadata;

import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.service.api.ServiceListener;
import com.alipay.sofa.rpc.log.MultiDeploy2Util;
import com.alipay.zoneclient.zoneapi.core.ZoneRouteHandler;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SofaServiceMetadata extends ServiceMetadata {

    private static final long   serialVersionUID     = -979323763863642915L;

    public static final String  SOFA_SERVICE_METADATA = "SOFA_SERVICE_METADATA";

    /**
     * sofa client使用的classloader
     */
    public static final String  APP_CLASS_LOADER      = "APP_CLASS_LOADER";

    /**
     * Only setVersion validates the version; this initial value is never checked.
     */
    private String              version               = "1.0";

    /**
     * 服务是否使用异步一致性
     */
    protected boolean           reliableSynTx         = false;

    /**
     * SYN服务处理器
     */
    private Object              synTxHandler;

    /**
     * 异步服务ID，保证订阅回调一致性
     */
    private String              reliableGroupId       = "";

    private String              protocol              = "hessian";

    private String              ipGroup;

    private boolean             vipOnly               = false;                           // 是否只允许vip调用

    private boolean             vipEnforce            = false;                          // 是否强制检查vipOnly

    private String              vipUrl                = null;                           //生产者端自己使用的VIP地址，仅标记使用，暂时不改变逻辑

    private Map<Method, ZoneRouteHandler> zoneRouteMap;
    private String              supportReliableCall;
    private boolean             isSofa3Binding;
    private Object              addressFilter;
    private ServiceListener serviceListener;
    private boolean             timeoutInMultiple     = false;                            // 开启一次请求可能返回多次结果时的超时时间
    private boolean 			zpOnly 				  = false;
    private boolean 			onlyPublishInCloud 	  = false;

    /**
     * With a CountDownLatch, anything awaiting addressWaitCountDownLatch is released only after
     * four countDown calls in multi-deploy mode, or two otherwise.
     */
    public SofaServiceMetadata(){
        if (MultiDeploy2Util.isMultiDeploy2()){
            this.addressWaitCountDownLatch = new CountDownLatch(4);
        } else {
            this.addressWaitCountDownLatch = new CountDownLatch(2);
        }

    }

    @Override
    public String getUniqueName() {
        // Example: interface demo.EchoService, version 1.0 and uniqueId x give
        // "demo.EchoService:1.0:x". A null or empty uniqueId gives "demo.EchoService:1.0", with no
        // trailing colon.
        String uniqueId = "";
        if (!Strings.isNullOrEmpty(getUniqueId())) {
            uniqueId = ":" + getUniqueId();
        }
        return new StringBuffer(getInterfaceName()).append(":")
            .append(getVersion()).append(uniqueId).toString();
    }

    public String getUniqueNameProtocol(String protocol) {
        // When no exporter or importer is registered for the protocol, the name has no protocol
        // suffix. Otherwise the result looks like "demo.EchoService:1.0:x@hessian".
        if (getExporters().get(protocol) == null && getImporters().get(protocol) == null) {
            return getUniqueName();
        }
        String uniqueId = "";
        if (!Strings.isNullOrEmpty(getUniqueId())) {
            uniqueId = ":" + getUniqueId();
        }
        return new StringBuffer(getInterfaceName()).append(":")
                .append(getVersion()).append(uniqueId).append("@").append(protocol).toString();
    }

    /**
     * Has no uniqueId segment, e.g. "demo.EchoService:1.0@hessian".
     */
    public static String getUniqueNameProtocol(String interfaceName, String version, String protocol){
        return new StringBuffer(interfaceName).append(":").append(version).append("@").append(protocol).toString();
    }

    public static String getUniqueNameProtocol(String interfaceName, String uniqueId, String version, String protocol){
        return new StringBuffer(interfaceName).append(":").append(version).append(":").append(uniqueId).append("@").append(protocol).toString();
    }

    @Override
    public long getMethodClientTimeout(String methodName) {
        // Sofa3 order of precedence: a positive per-method timeout first, then a positive
        // "_TIMEOUT" property for methods whose type is not "ONEWAY" (a case-sensitive
        // comparison), and otherwise -1.
        if (isSofa3Binding) {
            MethodSpecial clientSpecial = getMethodSpecial(methodName);
            // Example: a method configured with timeout 3000 returns 3000 and never consults the
            // global property.
            if (clientSpecial != null && clientSpecial.getTimeout() > 0) {
                return clientSpecial.getTimeout();
            }

            // When no MethodSpecial exists for the method, the global property is skipped and the
            // result is -1.
            if (clientSpecial != null && !clientSpecial.getType().equals("oneway".toUpperCase())) {
                String globalTimeoutStr = getProperty("_TIMEOUT");
                if (!Strings.isNullOrEmpty(globalTimeoutStr)) {
                    // A non-numeric property throws NumberFormatException. A value of "5000"
                    // returns 5000, while "0" or a negative value falls through to -1.
                    long timeout = Long.parseLong(globalTimeoutStr);
                    if (timeout > 0) {
                        return timeout;
                    }
                }
            }

            return -1;
        } else {
            // Bindings that are not Sofa3 keep the parent class's timeout resolution.
            return super.getMethodClientTimeout(methodName);
        }
    }

    public boolean isSupportReliableCall() {
        // Only the exact string "false" disables reliable calls; null, "FALSE" or any other value
        // counts as supported.
        return !"false".equals(supportReliableCall);
    }

    public void setSupportReliableCall(String supportReliable) {
        this.supportReliableCall = supportReliable;
    }

    /**
     * 本服务中是否存在消息发送
     */
    public boolean isExistReliableCall() {
        // Returns true as soon as one entry's type is "reliable". An empty map, or one without
        // AlipayAsyncMethodSpecial entries, gives false.
        for (MethodSpecial amethod : this.methodSpecialMap.values()) {
            if (amethod instanceof AlipayAsyncMethodSpecial) {
                AlipayAsyncMethodSpecial amethodex = (AlipayAsyncMethodSpecial) amethod;
                if (amethodex.isReliable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReliableCallback() {
        // Same scan as isExistReliableCall, but it tests each entry's reliable-callback flag
        // instead.
        for (MethodSpecial amethod : this.methodSpecialMap.values()) {
            if (amethod instanceof AlipayAsyncMethodSpecial) {
                AlipayAsyncMethodSpecial amethodex = (AlipayAsyncMethodSpecial) amethod;
                if (amethodex.isReliableCallback()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String _version) {
        this.version = _version;
        checkVersion();
    }

    private void checkVersion() {
        // Rejects null, empty or whitespace-only values, and "null" in any letter case; for
        // example " " and "NULL" both throw.
        if (version == null || "".equals(version.trim())
            || "null".equalsIgnoreCase(version)) {
            throw new IllegalArgumentException("ServiceMetadata.version=" + version);
        }
    }

    @Override
    public void addMethodSpecial(MethodSpecial asyncFuncDesc) {
        // This only ever sets reliableSynTx to true. Adding a later method without syncTx never
        // clears it, and every special is still passed on to the parent.
        if (asyncFuncDesc instanceof AlipayAsyncMethodSpecial) {
            if (((AlipayAsyncMethodSpecial) asyncFuncDesc).isSyncTx()) {
                reliableSynTx = true;
            }
        }
        super.addMethodSpecial(asyncFuncDesc);
    }

    public boolean isReliableSynTx() {
        return reliableSynTx;
    }

    public Object getSynTxHandler() {
        return synTxHandler;
    }

    public void setSynTxHandler(Object synTxHandler) {
        this.synTxHandler = synTxHandler;
    }

    public String getReliableGroupId() {
        return reliableGroupId;
    }

    public void setReliableGroupId(String reliableGroupId) {
        this.reliableGroupId = reliableGroupId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Stays null until setZoneRouteMap is called.
     */
    public Map<Method, ZoneRouteHandler> getZoneRouteMap() {
        return zoneRouteMap;
    }

    public void setZoneRouteMap(Map<Method, ZoneRouteHandler> zoneRouteMap) {
        this.zoneRouteMap = zoneRouteMap;
    }

    public String getIpGroup() {
        return ipGroup;
    }

    public void setIpGroup(String ipGroup) {
        this.ipGroup = ipGroup;
    }

    public boolean isVipOnly() {
        return vipOnly;
    }

    public void setVipOnly(boolean vipOnly) {
        this.vipOnly = vipOnly;
    }

    public boolean isVipEnforce() {
        return vipEnforce;
    }

    public void setVipEnforce(boolean vipEnforce) {
        this.vipEnforce = vipEnforce;
    }

    public boolean isSofa3Binding() {
        return isSofa3Binding;
    }

    public void setSofa3Binding(boolean isSofa3Binding) {
        this.isSofa3Binding = isSofa3Binding;
    }

    public String getVipUrl() {
        return vipUrl;
    }

    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    public Object getAddressFilter() {
        return addressFilter;
    }

    public void setAddressFilter(Object addressFilter) {
        this.addressFilter = addressFilter;
    }

    public ServiceListener getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    public void setTimeoutInMultiple(boolean timeoutInMultiple) {
        this.timeoutInMultiple = timeoutInMultiple;
    }

    public boolean isZpOnly() {
        return zpOnly;
    }

    public void setZpOnly(boolean zpOnly) {
        this.zpOnly = zpOnly;
    }

    public boolean isOnlyPublishInCloud() {
        return onlyPublishInCloud;
    }

    public void setOnlyPublishInCloud(boolean onlyPublishInCloud) {
        this.onlyPublishInCloud = onlyPublishInCloud;
    }

}
