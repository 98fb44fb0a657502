/*
 * Holds one call's data in two ways: typed fields set through setters, and map entries inherited
 * from HashMap for loose keys. Only the map entries take part in equals and hashCode, since those
 * are not overridden. So two contexts whose fields differ but whose entries match compare equal.
 */
package com.alipay.sofa.rpc.elastic.api;

import com.alipay.sofa.rpc.core.invoke.LdcInfo;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * One served call as the elastic check and forwarding see it: the target service and method,
 * the arguments, the caller's LDC info and the elastic flags, plus free entries such as
 * "_TIMEOUT", "Uniqueid" and "ZoneRouteMap".
 */
public class ElasticContext extends HashMap<String, Object> {

    /**
     * Pins the serial form's identity, so edits to the class alone do not make older serialized
     * contexts unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String            appName;
    /**
     * Transient because java.lang.reflect.Method is not Serializable; a deserialized context
     * therefore has a null method.
     */
    private transient Method  method;
    private Object[]          methodArgs;
    /**
     * Parameter type names, in the "java.lang.String" and "int" form the forwarding test expects.
     */
    private String[]          methodArgSigs;
    private String            interfaceName;
    /**
     * Interface name joined with a version, as in the forwarding test's Account:1.0 form.
     */
    private String            targetServiceUniqueName;
    private String            requestType;
    private String            elasticKey;
    /**
     * The caller's LDC info, which the client exposes in the invoke context only while the
     * forwarded call runs.
     */
    private LdcInfo           ldcInfo;
    private boolean           elasticService;
    private boolean           ifElasticProxy;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getElasticKey() {
        return elasticKey;
    }

    public void setElasticKey(String elasticKey) {
        this.elasticKey = elasticKey;
    }

    public LdcInfo getLdcInfo() {
        return ldcInfo;
    }

    public void setLdcInfo(LdcInfo ldcInfo) {
        this.ldcInfo = ldcInfo;
    }

    public boolean isElasticService() {
        return elasticService;
    }

    public void setElasticService(boolean elasticService) {
        this.elasticService = elasticService;
    }

    public boolean isIfElasticProxy() {
        return ifElasticProxy;
    }

    public void setIfElasticProxy(boolean ifElasticProxy) {
        this.ifElasticProxy = ifElasticProxy;
    }
}
