/* Stand-in for the RPC core's settings shared by services and references: interface, unique id, application,
 * registries, parameters and user filters. */
package com.alipay.sofa.rpc.config;

import com.alipay.sofa.rpc.filter.Filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public abstract class AbstractInterfaceConfig<T, S extends AbstractInterfaceConfig<T, S>> implements Serializable {

    private static final long               serialVersionUID = 1L;

    protected String                        interfaceId;

    protected String                        uniqueId         = "";

    protected String                        appName;

    protected boolean                       register         = true;

    protected boolean                       subscribe        = true;

    protected int                           timeout          = -1;

    protected List<RegistryConfig>          registry         = new ArrayList<RegistryConfig>();

    protected transient List<Filter>        filterRef        = new ArrayList<Filter>();

    protected final Map<String, String>     parameters       = new ConcurrentHashMap<String, String>();

    public String getInterfaceId() {
        return interfaceId;
    }

    public S setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
        return (S) this;
    }

    public Class<?> getProxyClass() {
        return com.alipay.sofa.rpc.common.utils.ClassUtils.forName(interfaceId);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public S setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId == null ? "" : uniqueId;
        return (S) this;
    }

    public String getAppName() {
        return appName;
    }

    public S setAppName(String appName) {
        this.appName = appName;
        return (S) this;
    }

    public boolean isRegister() {
        return register;
    }

    public S setRegister(boolean register) {
        this.register = register;
        return (S) this;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public S setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
        return (S) this;
    }

    public int getTimeout() {
        return timeout;
    }

    public S setTimeout(int timeout) {
        this.timeout = timeout;
        return (S) this;
    }

    public List<RegistryConfig> getRegistry() {
        return registry;
    }

    public S setRegistry(List<RegistryConfig> registry) {
        this.registry = registry;
        return (S) this;
    }

    public S setRegistry(RegistryConfig registryConfig) {
        // This overload replaces the whole list with a single entry, whereas in SOFARPC it appends
        // the registry to the list already set.
        this.registry = new ArrayList<RegistryConfig>();
        this.registry.add(registryConfig);
        return (S) this;
    }

    public List<Filter> getFilterRef() {
        return filterRef;
    }

    public S setFilterRef(List<Filter> filterRef) {
        this.filterRef = filterRef;
        return (S) this;
    }

    public String getParameter(String key) {
        return key == null ? null : parameters.get(key);
    }

    public S setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return (S) this;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
