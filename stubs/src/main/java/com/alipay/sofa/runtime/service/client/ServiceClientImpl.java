/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.client;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.api.client.param.ServiceParam;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.DefaultImplementation;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

public class ServiceClientImpl implements ServiceClient {
    private final SofaRuntimeContext sofaRuntimeContext;

    public ServiceClientImpl(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void service(ServiceParam serviceParam) {
        ServiceImpl service = new ServiceImpl(serviceParam.getUniqueId(),
            serviceParam.getInterfaceType(), InterfaceMode.api, serviceParam.getInstance());
        for (BindingParam bindingParam : serviceParam.getBindingParams()) {
            service.addBinding(ReferenceClientImpl.convert(bindingParam, sofaRuntimeContext, false));
        }
        if (!service.hasBinding()) {
            service.addBinding(new JvmBinding());
        }
        sofaRuntimeContext.getComponentManager().register(
            new ServiceComponent(new DefaultImplementation(service.toString(), serviceParam
                .getInstance()), service, sofaRuntimeContext));
    }
}
