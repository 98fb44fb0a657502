/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.component.impl;

import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Keeps the components of one application: registers, resolves and activates them (lazy ones on demand). */
public class ComponentManagerImpl implements ComponentManager {
    private final Map<ComponentName, ComponentInfo> components = new LinkedHashMap<ComponentName, ComponentInfo>();
    private final ClientFactoryInternal             clientFactory;

    public ComponentManagerImpl(ClientFactoryInternal clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public synchronized Collection<ComponentInfo> getComponentInfosByType(ComponentType type) {
        List<ComponentInfo> result = new ArrayList<ComponentInfo>();
        for (ComponentInfo info : components.values()) {
            if (type.equals(info.getType())) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public synchronized Collection<ComponentType> getComponentTypes() {
        Collection<ComponentType> types = new LinkedHashSet<ComponentType>();
        for (ComponentInfo info : components.values()) {
            types.add(info.getType());
        }
        return types;
    }

    @Override
    public synchronized Collection<ComponentInfo> getComponents() {
        return new ArrayList<ComponentInfo>(components.values());
    }

    @Override
    public synchronized ComponentInfo getComponentInfo(ComponentName name) {
        return components.get(name);
    }

    @Override
    public ComponentInfo register(ComponentInfo componentInfo) {
        componentInfo.register();
        synchronized (this) {
            // This stub puts the component into the map without checking whether the name is
            // already registered, so a second component with an equal name replaces the first. The
            // runtime's own manager checks the name first and either returns the component already
            // registered or throws, depending on whether that component may be duplicated.
            components.put(componentInfo.getName(), componentInfo);
        }
        componentInfo.resolve();
        if (!componentInfo.isLazyActivate()) {
            componentInfo.activate();
        }
        return componentInfo;
    }

    @Override
    public void unregister(ComponentInfo componentInfo) {
        synchronized (this) {
            components.remove(componentInfo.getName());
        }
        try {
            componentInfo.deactivate();
            componentInfo.unregister();
        } catch (Throwable e) {
            SofaLogger.DEFAULT_LOG.error("unregister " + componentInfo.getName() + " failed", e);
        }
    }

    @Override
    public void registerComponentClient(Class<?> clientType, Object client) {
        clientFactory.registerClient(clientType, client);
    }

    @Override
    public void activateLazyComponent() {
        for (ComponentInfo info : getComponents()) {
            if (info.isLazyActivate() && info.getState() == ComponentStatus.RESOLVED) {
                info.activate();
            }
        }
    }

    @Override
    public void shutdown() {
        List<ComponentInfo> all = new ArrayList<ComponentInfo>(getComponents());
        java.util.Collections.reverse(all);
        for (ComponentInfo info : all) {
            unregister(info);
        }
    }
}
