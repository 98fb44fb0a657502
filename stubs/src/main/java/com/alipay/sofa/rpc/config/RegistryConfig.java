/* Stand-in for the RPC core's registry settings: protocol (the registry extension name) and address. */
package com.alipay.sofa.rpc.config;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistryConfig implements Serializable {

    private static final long         serialVersionUID = 1L;

    private String                    protocol;

    private String                    address;

    private boolean                   register         = true;

    private boolean                   subscribe        = true;

    private int                       timeout          = 3000;

    private final Map<String, String> parameters       = new ConcurrentHashMap<String, String>();

    public String getProtocol() {
        return protocol;
    }

    public RegistryConfig setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public RegistryConfig setAddress(String address) {
        this.address = address;
        return this;
    }

    public boolean isRegister() {
        return register;
    }

    public RegistryConfig setRegister(boolean register) {
        this.register = register;
        return this;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public RegistryConfig setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public RegistryConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public RegistryConfig setParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }
}
