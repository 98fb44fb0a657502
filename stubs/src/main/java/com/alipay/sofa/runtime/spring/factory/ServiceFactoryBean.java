/* Stand-in for the runtime core: the factory beans behind the service and reference XML tags. */
package com.alipay.sofa.runtime.spring.factory;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.service.component.DefaultImplementation;
import com.alipay.sofa.runtime.service.component.Service;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.binding.Binding;

/** A {@code <service>}: publishes the referenced bean as a service component with its bindings. */
public class ServiceFactoryBean extends AbstractContractFactoryBean {
    protected Object  ref;
    protected Service service;

    protected Service buildService() {
        return new ServiceImpl(uniqueId, getInterfaceClass(), InterfaceMode.spring, ref);
    }

    @Override
    protected boolean isInBinding() {
        return false;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        service = buildService();
        for (Binding binding : getBindings()) {
            service.addBinding(binding);
        }
        if (!service.hasBinding()) {
            service.addBinding(new JvmBinding());
        }
        sofaRuntimeContext.getComponentManager().register(
            new ServiceComponent(new DefaultImplementation(beanId, ref), service, sofaRuntimeContext));
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }

    @Override
    public Object getObject() {
        return service;
    }

    @Override
    public Class<?> getObjectType() {
        return Service.class;
    }
}
