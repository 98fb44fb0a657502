/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.Contract;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractContract implements Contract {
    protected String              uniqueId;
    protected Class<?>            interfaceType;
    protected InterfaceMode       interfaceMode;
    protected Map<String, String> properties = new HashMap<String, String>();
    protected Set<Binding>        bindings   = new LinkedHashSet<Binding>();

    protected AbstractContract(String uniqueId, Class<?> interfaceType, InterfaceMode interfaceMode,
                               Map<String, String> properties) {
        this.uniqueId = uniqueId == null ? "" : uniqueId;
        this.interfaceType = interfaceType;
        this.interfaceMode = interfaceMode;
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public Class<?> getInterfaceType() {
        return interfaceType;
    }

    @Override
    public InterfaceMode getInterfaceMode() {
        return interfaceMode;
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Set<Binding> getBindings() {
        return bindings;
    }

    @Override
    public void addBinding(Binding binding) {
        bindings.add(binding);
    }

    public void addBinding(Set<Binding> bindings) {
        this.bindings.addAll(bindings);
    }

    @Override
    public boolean hasBinding() {
        return !bindings.isEmpty();
    }
}
