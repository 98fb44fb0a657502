/*
 * Contract read by the binding code. It covers the callback, registries, listener, filters,
 * original class and test URL of one binding. Its method infos come through
 * MethodInfoBindingParam.
 */
package com.alipay.sofa.rpc.api.binding;

import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.runtime.api.client.param.BindingParam;

import java.util.List;

/**
 * Settings of an RPC binding as written in XML or given to the client API.
 */
public interface RpcBindingParam<T extends BindingMethodInfo> extends BindingParam,
                                                                MethodInfoBindingParam {

    String getCallbackClass();

    String getCallbackRef();

    Object getCallbackHandler();

    /**
     * Setters exist only for the handler, the listener, the original class and the test URL; the
     * other settings are read-only through this interface.
     */
    void setCallbackHandler(Object callbackHandler);

    List<RpcRegistry> getRpcRegistries();

    Object getServiceListener();

    void setServiceListener(Object serviceListener);

    SofaFilterConfig getSofaFilterConfig();

    void setOriginalClass(Class<?> originalClass);

    Class<?> getOriginalClass();

    String getTestUrl();

    void setTestUrl(String testUrl);
}
