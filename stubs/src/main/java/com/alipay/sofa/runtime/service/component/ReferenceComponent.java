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
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** A reference: on activation the adapter of its (first) binding makes the proxy the caller gets. */
public class ReferenceComponent extends AbstractComponent {
    public static final ComponentType REFERENCE_COMPONENT_TYPE = new ComponentType("reference");

    private static final AtomicInteger COUNT                   = new AtomicInteger();

    private final Reference            reference;
    private Object                     proxy;

    public ReferenceComponent(Reference reference, SofaRuntimeContext sofaRuntimeContext) {
        this.reference = reference;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.componentName = ComponentNameFactory.createComponentName(REFERENCE_COMPONENT_TYPE,
            reference.getInterfaceType(), reference.getUniqueId() + "#" + COUNT.incrementAndGet());
    }

    public Reference getReference() {
        return reference;
    }

    public Object getProxy() {
        return proxy;
    }

    @Override
    public ComponentType getType() {
        return REFERENCE_COMPONENT_TYPE;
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
        BindingAdapterManager manager = ServiceComponent.bindingAdapterManager(sofaRuntimeContext);
        for (Binding binding : reference.getBindings()) {
            BindingAdapter adapter = manager.loadAdapter(binding.getBindingType());
            if (adapter == null) {
                throw new ServiceRuntimeException("no binding adapter for " + binding.getBindingType()
                                                  + " of reference " + reference);
            }
            proxy = adapter.inBinding(reference, binding, sofaRuntimeContext);
            break;
        }
        for (ReferencePostProcessor processor : SofaFrameworkHolder.injector
            .getInstance(PluginServiceManager.class)
            .getReferencePostProcessorManager(sofaRuntimeContext.getAppName())
            .getReferencePostProcessors()) {
            proxy = processor.postProcess(reference, proxy, sofaRuntimeContext);
        }
        componentStatus = ComponentStatus.ACTIVATED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deactivate() throws ServiceRuntimeException {
        if (componentStatus != ComponentStatus.ACTIVATED) {
            return;
        }
        BindingAdapterManager manager = ServiceComponent.bindingAdapterManager(sofaRuntimeContext);
        for (Binding binding : reference.getBindings()) {
            BindingAdapter adapter = manager.loadAdapter(binding.getBindingType());
            if (adapter != null) {
                adapter.unInBinding(reference, binding, sofaRuntimeContext);
            }
        }
        componentStatus = ComponentStatus.RESOLVED;
    }

    @Override
    public String dump() {
        return componentName + " " + reference.getBindings();
    }
}
