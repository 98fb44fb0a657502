package com.alipay.sofa.service.api.client;

import com.alipay.sofa.service.api.BindingType;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaSyncTxCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * sofa TR Binding 参数
 *
 */
public class TRBindingParameter extends CommonBindingParameter {
    /**
     * Shared by every instance and set once, when the class loads, from the system property
     * rpc_tr_heart_beat_interval, default "27". Changing the property after the class has loaded
     * has no effect.
     */
    private static int heartBeatInterval;
    private String     interfaceName;
    private String     interfaceVersion           = "1.0";
    private long       timeout                    = 3000;
    private long       clientConnectionTimeout    = 1000;
    private int        clientConnectionRetry      = 3;
    private int        clientConnectionNum        = -1;
    /**
     * Instance initializers run only after the static block has finished, so a new instance takes
     * the parsed interval: 27 when the property is unset, 0 when it was not a number.
     */
    private int        clientIdleTimeout          = heartBeatInterval;
    private int        clientReadIdleTimeout      = 30;
    private int        quality                    = 0;
    private String     callbackHandlerClass;
    private String     syncTxHandlerClass;
    private String     callbackHandlerBeanRef;
    private String     syncTxHandlerBeanRef;
    private Object     callbackHandler;
    private SofaSyncTxCallback syncTxHandler;
    /**
     * Starts as an empty list rather than null, so callers can add method entries at once.
     */
    private List<TRBindingMethodInfo> methodInfos                = new ArrayList<TRBindingMethodInfo>();
    private String     groupId;
    // 调用是否可靠，默认不可靠
    private String     reliable                   = "false";
    // ElasticProxy最大超时时间
    private long       elasticProxyTimeout        = 3000;

    static {
        try {
            // The catch stops a non-numeric property from failing class initialization, which
            // would make the class unusable. The interval then stays at 0.
            heartBeatInterval = Integer.parseInt(System.getProperty("rpc_tr_heart_beat_interval",
                "27"));
        } catch (NumberFormatException ignore) {
        }
    }

    @Override
    public BindingType getBindingType() {
        // Marks these parameters as a TR binding. It must stay tr to match how BindingType selects
        // the binding.
        return BindingType.tr;
    }

    /**
     * Getter method for property <tt>interfaceName</tt>.
     *
     * @return property value of interfaceName
     */
    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Setter method for property <tt>interfaceName</tt>.
     *
     * @param interfaceName value to be assigned to property interfaceName
     */
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Getter method for property <tt>interfaceVersion</tt>.
     *
     * @return property value of interfaceVersion
     */
    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    /**
     * Setter method for property <tt>interfaceVersion</tt>.
     *
     * @param interfaceVersion value to be assigned to property interfaceVersion
     */
    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    /**
     * Getter method for property <tt>timeout</tt>.
     *
     * @return property value of timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Setter method for property <tt>timeout</tt>.
     *
     * @param timeout value to be assigned to property timeout
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Getter method for property <tt>clientConnectionTimeout</tt>.
     *
     * @return property value of clientConnectionTimeout
     */
    public long getClientConnectionTimeout() {
        return clientConnectionTimeout;
    }

    /**
     * Setter method for property <tt>clientConnectionTimeout</tt>.
     *
     * @param clientConnectionTimeout value to be assigned to property clientConnectionTimeout
     */
    public void setClientConnectionTimeout(long clientConnectionTimeout) {
        this.clientConnectionTimeout = clientConnectionTimeout;
    }

    /**
     * Getter method for property <tt>clientConnectionRetry</tt>.
     *
     * @return property value of clientConnectionRetry
     */
    public int getClientConnectionRetry() {
        return clientConnectionRetry;
    }

    /**
     * Setter method for property <tt>clientConnectionRetry</tt>.
     *
     * @param clientConnectionRetry value to be assigned to property clientConnectionRetry
     */
    public void setClientConnectionRetry(int clientConnectionRetry) {
        this.clientConnectionRetry = clientConnectionRetry;
    }

    /**
     * Getter method for property <tt>clientConnectionNum</tt>.
     *
     * @return property value of clientConnectionNum
     */
    public int getClientConnectionNum() {
        return clientConnectionNum;
    }

    /**
     * Setter method for property <tt>clientConnectionNum</tt>.
     *
     * @param clientConnectionNum value to be assigned to property clientConnectionNum
     */
    public void setClientConnectionNum(int clientConnectionNum) {
        this.clientConnectionNum = clientConnectionNum;
    }

    /**
     * Getter method for property <tt>quality</tt>.
     *
     * @return property value of quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Setter method for property <tt>quality</tt>.
     *
     * @param quality value to be assigned to property quality
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Getter method for property <tt>callbackHandlerClass</tt>.
     *
     * @return property value of callbackHandlerClass
     */
    public String getCallbackHandlerClass() {
        return callbackHandlerClass;
    }

    /**
     * Setter method for property <tt>callbackHandlerClass</tt>.
     *
     * @param callbackHandlerClass value to be assigned to property callbackHandlerClass
     */
    public void setCallbackHandlerClass(String callbackHandlerClass) {
        this.callbackHandlerClass = callbackHandlerClass;
    }

    /**
     * Getter method for property <tt>syncTxHandlerClass</tt>.
     *
     * @return property value of syncTxHandlerClass
     */
    public String getSyncTxHandlerClass() {
        return syncTxHandlerClass;
    }

    /**
     * Setter method for property <tt>syncTxHandlerClass</tt>.
     *
     * @param syncTxHandlerClass value to be assigned to property syncTxHandlerClass
     */
    public void setSyncTxHandlerClass(String syncTxHandlerClass) {
        this.syncTxHandlerClass = syncTxHandlerClass;
    }

    /**
     * Getter method for property <tt>callbackHandlerBeanRef</tt>.
     *
     * @return property value of callbackHandlerBeanRef
     */
    public String getCallbackHandlerBeanRef() {
        return callbackHandlerBeanRef;
    }

    /**
     * Setter method for property <tt>callbackHandlerBeanRef</tt>.
     *
     * @param callbackHandlerBeanRef value to be assigned to property callbackHandlerBeanRef
     */
    public void setCallbackHandlerBeanRef(String callbackHandlerBeanRef) {
        this.callbackHandlerBeanRef = callbackHandlerBeanRef;
    }

    /**
     * Getter method for property <tt>syncTxHandlerBeanRef</tt>.
     *
     * @return property value of syncTxHandlerBeanRef
     */
    public String getSyncTxHandlerBeanRef() {
        return syncTxHandlerBeanRef;
    }

    /**
     * Setter method for property <tt>syncTxHandlerBeanRef</tt>.
     *
     * @param syncTxHandlerBeanRef value to be assigned to property syncTxHandlerBeanRef
     */
    public void setSyncTxHandlerBeanRef(String syncTxHandlerBeanRef) {
        this.syncTxHandlerBeanRef = syncTxHandlerBeanRef;
    }

    /**
     * Getter method for property <tt>callbackHandler</tt>.
     *
     * @return property value of callbackHandler
     */
    public Object getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * Setter method for property <tt>callbackHandler</tt>.
     *
     * @param callbackHandler value to be assigned to property callbackHandler
     */
    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Getter method for property <tt>syncTxHandler</tt>.
     *
     * @return property value of syncTxHandler
     */
    public SofaSyncTxCallback getSyncTxHandler() {
        return syncTxHandler;
    }

    /**
     * Setter method for property <tt>syncTxHandler</tt>.
     *
     * @param syncTxHandler value to be assigned to property syncTxHandler
     */
    public void setSyncTxHandler(SofaSyncTxCallback syncTxHandler) {
        this.syncTxHandler = syncTxHandler;
    }

    /**
     * Getter method for property <tt>methodInfos</tt>.
     *
     * @return property value of methodInfos
     */
    public List<TRBindingMethodInfo> getMethodInfos() {
        // Returns the live list, not a copy, so changes made by the caller show up in this object.
        return methodInfos;
    }

    /**
     * Setter method for property <tt>methodInfos</tt>.
     *
     * @param methodInfos value to be assigned to property methodInfos
     */
    public void setMethodInfos(List<TRBindingMethodInfo> methodInfos) {
        // Stores the reference as given, including null, which replaces the empty default list.
        this.methodInfos = methodInfos;
    }

    /**
     * Getter method for property <tt>groupId</tt>.
     *
     * @return property value of groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Setter method for property <tt>groupId</tt>.
     *
     * @param groupId value to be assigned to property groupId
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Getter method for property <tt>reliable</tt>.
     * <p>
     * 调用是否可靠，默认不可靠
     *
     * @return property value of reliable
     */
    public String getReliable() {
        // Held as a string, "false" by default, not as a boolean. How other values are read is up
        // to the code that uses it.
        return reliable;
    }

    /**
     * Setter method for property <tt>reliable</tt>.
     * <p>
     * 调用是否可靠，默认不可靠
     *
     * @param reliable value to be assigned to property reliable
     */
    public void setReliable(String reliable) {
        this.reliable = reliable;
    }

    public int getClientIdleTimeout() {
        // Unless it is set, this is the heart-beat interval read when the class loaded.
        return clientIdleTimeout;
    }

    public void setClientIdleTimeout(int clientIdleTimeout) {
        this.clientIdleTimeout = clientIdleTimeout;
    }

    public int getClientReadIdleTimeout() {
        return clientReadIdleTimeout;
    }

    public void setClientReadIdleTimeout(int clientReadIdleTimeout) {
        this.clientReadIdleTimeout = clientReadIdleTimeout;
    }

    public long getElasticProxyTimeout() {
        // Kept as a long here, while WSBindingParameter keeps the same setting as a string.
        return elasticProxyTimeout;
    }

    public void setElasticProxyTimeout(long elasticProxyTimeout) {
        this.elasticProxyTimeout = elasticProxyTimeout;
    }
}
