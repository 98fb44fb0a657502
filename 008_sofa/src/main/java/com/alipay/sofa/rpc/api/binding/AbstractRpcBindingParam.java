/*
 * Plain mutable holder behind RpcBindingParam, with getters and setters over the shared settings.
 * The method-info and registry lists start empty, so a new parameter returns non-null lists until
 * a setter replaces them. The getters return the live lists, so a caller that adds to them changes
 * this object. The setters store the given list as is, null included.
 */
package com.alipay.sofa.rpc.api.binding;

import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * What every RPC binding parameter holds: test and target URLs, the global callback, the
 * method infos, registries, filters, the service listener and the original class.
 */
public abstract class AbstractRpcBindingParam<T extends BindingMethodInfo> implements
                                                                           RpcBindingParam<T> {

    /**
     * Protected, so subclasses can read and write the two URLs directly; the other settings are
     * private.
     */
    protected String          testUrl;
    protected String          targetUrl;
    /**
     * The callback may be given by class name, by bean reference, or as the handler object itself.
     * This class only stores all three and does not decide which one wins.
     */
    private String            callbackClass;
    private String            callbackRef;
    private Object            callbackHandler;
    /**
     * Filled either by addMethodInfo or by replacing the list through setMethodInfos. After
     * setMethodInfos(null), addMethodInfo throws NullPointerException.
     */
    private List<T>           methodInfos   = new ArrayList<T>();
    private List<RpcRegistry> rpcRegistries = new ArrayList<RpcRegistry>();
    private Object            serviceListener;
    private SofaFilterConfig  sofaFilterConfig;
    private Class<?>          originalClass;

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String getCallbackClass() {
        return callbackClass;
    }

    public void setCallbackClass(String callbackClass) {
        this.callbackClass = callbackClass;
    }

    @Override
    public String getCallbackRef() {
        return callbackRef;
    }

    public void setCallbackRef(String callbackRef) {
        this.callbackRef = callbackRef;
    }

    @Override
    public Object getCallbackHandler() {
        return callbackHandler;
    }

    @Override
    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public List<T> getMethodInfos() {
        return methodInfos;
    }

    public void setMethodInfos(List<T> methodInfos) {
        this.methodInfos = methodInfos;
    }

    /**
     * Appends to the current list, which may be a list a caller passed to setMethodInfos.
     */
    public void addMethodInfo(T methodInfo) {
        methodInfos.add(methodInfo);
    }

    @Override
    public List<RpcRegistry> getRpcRegistries() {
        return rpcRegistries;
    }

    public void setRpcRegistries(List<RpcRegistry> rpcRegistries) {
        this.rpcRegistries = rpcRegistries;
    }

    @Override
    public Object getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(Object serviceListener) {
        this.serviceListener = serviceListener;
    }

    @Override
    public SofaFilterConfig getSofaFilterConfig() {
        return sofaFilterConfig;
    }

    public void setSofaFilterConfig(SofaFilterConfig sofaFilterConfig) {
        this.sofaFilterConfig = sofaFilterConfig;
    }

    public Class<?> getOriginalClass() {
        return originalClass;
    }

    @Override
    public void setOriginalClass(Class<?> originalClass) {
        this.originalClass = originalClass;
    }
}
