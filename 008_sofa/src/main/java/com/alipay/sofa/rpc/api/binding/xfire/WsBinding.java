/*
 * Describes a web-service RPC binding: it pairs a parameter object with a fixed flag that says
 * whether the binding is on the consuming (reference) side, plus an optional RPC version string.
 * It reports the shared "ws" BindingType and takes its binding hash from the parameter's hashCode,
 * so two bindings built from equal parameters hash alike. The string constants are configuration
 * key names and a default port, all kept as Strings.
 */
package com.alipay.sofa.rpc.api.binding.xfire;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * WS Binding
 *
 */
public class WsBinding extends RpcBinding {
    /**
     * constants
     */
    public static final String             HTTP_RETRY_COUNT                   = "http.retry.count";
    public static final String             HTTP_TIMEOUT                       = "http.timeout";
    public static final String             HTTP_CONNECTION_TIMEOUT            = "http.connection.timeout";
    public static final String             HTTP_CONNECTION_MANAGER_TIMEOUT    = "http.connection.manager.timeout";
    public static final String             MAX_CONN_PER_HOST                  = "max.connections.per.host";
    public static final String             MAX_TOTAL_CONNECTIONS              = "max.total.connections";

    /**
     * WS绑定等待service地址准备就绪的默认超时时间参数名
     */
    public static final String             ADDRESS_WAIT_TIME                  = "address-wait-time";

    /**
     * compatible service url and WSDL port keys.
     */
    public static final String             SERVICE_BINDING_WS_COMPATIBLESERVICEURL = "sofa.service.binding.ws.compatibleServiceUrl";
    public static final String             SERVICE_BINDING_WS_COMPATIBLEWSDLPORT   = "sofa.service.binding.ws.compatibleWSDLPort";
    public static final String             OVERRIDETYPESLIST                  = "overrideTypesList";
    /**
     * The default port is a String, which matches the String-typed port field of WsBindingParam.
     */
    public static final String             DEFAULT_CORE_PORT                  = "8080";

    /**
     * config item name
     */
    public static final String             TAG_ADDRESSFILTER                  = "addressFilter";
    public static final String             TAG_SERVICELISTENER                = "serviceListener";

   /**
    * Ws binding type .
    */
    public static BindingType WS_BINDING_TYPE = new BindingType("ws");

    /**
     * 是否是消费端引用
     */
    private final boolean  referenceBinding;
    private String         rpcVersion;

    /**
     * referenceBinding is fixed here and cannot change afterwards; rpcVersion stays null until
     * setRpcVersion is called.
     */
    public WsBinding(RpcBindingParam param, boolean referenceBinding) {
        this.referenceBinding = referenceBinding;
        setParam(param);
    }

    @Override
    public BindingType getBindingType() {
        return WS_BINDING_TYPE;
    }

    @Override
    public int getBindingHashCode() {
        // Only the parameter feeds this value. referenceBinding and rpcVersion do not, so a
        // reference binding and a service binding with equal WsBindingParam values give the same
        // number.
        return getParam().hashCode();
    }

    public boolean isReferenceBinding() {
        return referenceBinding;
    }

    public String getRpcVersion() {
        return rpcVersion;
    }

    public void setRpcVersion(String rpcVersion) {
        this.rpcVersion = rpcVersion;
    }

}
