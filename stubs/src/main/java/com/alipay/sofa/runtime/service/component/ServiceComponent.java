/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;
import com.alipay.sofa.runtime.spi.component.Implementation;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.util.Map;

/** A published service: on activation each binding is handed to the adapter of its type. */
public class ServiceComponent extends AbstractComponent {
    public static final ComponentType SERVICE_COMPONENT_TYPE = new ComponentType("service");

    private final Service             service;

    public ServiceComponent(Implementation implementation, Service service,
                            SofaRuntimeContext sofaRuntimeContext) {
        this.implementation = implementation;
        this.service = service;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.componentName = ComponentNameFactory.createComponentName(SERVICE_COMPONENT_TYPE,
            service.getInterfaceType(), service.getUniqueId());
    }

    public Service getService() {
        return service;
    }

    @Override
    public ComponentType getType() {
        return SERVICE_COMPONENT_TYPE;
    }

    @Override
    public Map<String, Property> getProperties() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void activate() throws ServiceRuntimeException {
        if (componentStatus != ComponentStatus.RESOLVED) {
            return;
        }
        BindingAdapterManager manager = bindingAdapterManager(sofaRuntimeContext);
        Object target = implementation == null ? service.getTarget() : implementation.getTarget();
        for (Binding binding : service.getBindings()) {
            BindingAdapter adapter = manager.loadAdapter(binding.getBindingType());
            if (adapter == null) {
                throw new ServiceRuntimeException("no binding adapter for " + binding.getBindingType()
                                                  + " of service " + service);
            }
            adapter.preOutBinding(service, binding, target, sofaRuntimeContext);
            adapter.outBinding(service, binding, target, sofaRuntimeContext);
        }
        componentStatus = ComponentStatus.ACTIVATED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deactivate() throws ServiceRuntimeException {
        if (componentStatus != ComponentStatus.ACTIVATED) {
            return;
        }
        BindingAdapterManager manager = bindingAdapterManager(sofaRuntimeContext);
        Object target = implementation == null ? service.getTarget() : implementation.getTarget();
        for (Binding binding : service.getBindings()) {
            BindingAdapter adapter = manager.loadAdapter(binding.getBindingType());
            if (adapter != null) {
                adapter.preUnoutBinding(service, binding, target, sofaRuntimeContext);
                adapter.postUnoutBinding(service, binding, target, sofaRuntimeContext);
            }
        }
        componentStatus = ComponentStatus.RESOLVED;
    }

    static BindingAdapterManager bindingAdapterManager(SofaRuntimeContext context) {
        return SofaFrameworkHolder.injector.getInstance(PluginServiceManager.class)
            .getBindingAdapterManager(context.getAppName());
    }

    @Override
    public String dump() {
        return componentName + " " + service.getBindings();
    }
}
