/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import java.util.Map;

public interface ComponentInfo {
    ComponentType getType();

    ComponentName getName();

    ComponentStatus getState();

    Implementation getImplementation();

    SofaRuntimeContext getContext();

    Map<String, Property> getProperties();

    HealthResult isHealthy();

    boolean isLazyActivate();

    void register();

    void resolve();

    void activate() throws ServiceRuntimeException;

    void deactivate() throws ServiceRuntimeException;

    void unregister() throws ServiceRuntimeException;

    String dump();
}
