package com.alipay.sofa.rpc.api.binding;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one method of an RPC binding: its name, the callback given by bean reference or
 * class (or the handler itself), and free method properties.
 */
public class BindingMethodInfo {

    private String              name;
    private String              callbackClass;
    private String              callbackRef;
    private Object              callbackHandler;
    private Map<String, Object> methodProperties = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallbackClass() {
        return callbackClass;
    }

    public void setCallbackClass(String callbackClass) {
        this.callbackClass = callbackClass;
    }

    public String getCallbackRef() {
        return callbackRef;
    }

    public void setCallbackRef(String callbackRef) {
        this.callbackRef = callbackRef;
    }

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public Map<String, Object> getMethodProperties() {
        return methodProperties;
    }

    public void addMethodProperties(String key, Object value) {
        methodProperties.put(key, value);
    }
}
