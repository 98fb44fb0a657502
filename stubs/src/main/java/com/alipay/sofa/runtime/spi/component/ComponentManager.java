/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.model.ComponentType;

import java.util.Collection;

public interface ComponentManager {
    Collection<ComponentInfo> getComponentInfosByType(ComponentType type);

    Collection<ComponentType> getComponentTypes();

    Collection<ComponentInfo> getComponents();

    ComponentInfo getComponentInfo(ComponentName name);

    ComponentInfo register(ComponentInfo componentInfo);

    void unregister(ComponentInfo componentInfo);

    void registerComponentClient(Class<?> clientType, Object client);

    void activateLazyComponent();

    void shutdown();
}
