/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.spi.health.HealthResult;

/** Keeps name, state, implementation and context; subclasses do the work in activate and deactivate. */
public abstract class AbstractComponent implements ComponentInfo {
    protected ComponentName      componentName;
    protected ComponentStatus    componentStatus = ComponentStatus.UNREGISTERED;
    protected Implementation     implementation;
    protected SofaRuntimeContext sofaRuntimeContext;
    protected boolean            lazyActivate;

    @Override
    public ComponentName getName() {
        return componentName;
    }

    @Override
    public ComponentStatus getState() {
        return componentStatus;
    }

    @Override
    public Implementation getImplementation() {
        return implementation;
    }

    public void setImplementation(Implementation implementation) {
        this.implementation = implementation;
    }

    @Override
    public SofaRuntimeContext getContext() {
        return sofaRuntimeContext;
    }

    @Override
    public HealthResult isHealthy() {
        return new HealthResult(componentStatus == ComponentStatus.ACTIVATED, componentStatus == ComponentStatus.ACTIVATED ? null
            : "component " + componentName + " is " + componentStatus.getDesc());
    }

    @Override
    public boolean isLazyActivate() {
        return lazyActivate;
    }

    public void setLazyActivate(boolean lazyActivate) {
        this.lazyActivate = lazyActivate;
    }

    @Override
    public void register() {
        if (componentStatus == ComponentStatus.UNREGISTERED) {
            componentStatus = ComponentStatus.REGISTERED;
        }
    }

    @Override
    public void resolve() {
        if (componentStatus == ComponentStatus.REGISTERED) {
            componentStatus = ComponentStatus.RESOLVED;
        }
    }

    @Override
    public void activate() throws ServiceRuntimeException {
        if (componentStatus == ComponentStatus.RESOLVED) {
            componentStatus = ComponentStatus.ACTIVATED;
        }
    }

    @Override
    public void deactivate() throws ServiceRuntimeException {
        if (componentStatus == ComponentStatus.ACTIVATED) {
            componentStatus = ComponentStatus.RESOLVED;
        }
    }

    @Override
    public void unregister() throws ServiceRuntimeException {
        componentStatus = ComponentStatus.UNREGISTERED;
    }

    @Override
    public String dump() {
        return String.valueOf(componentName);
    }
}
