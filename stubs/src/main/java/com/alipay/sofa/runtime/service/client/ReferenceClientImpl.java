/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.client;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.api.client.param.ReferenceParam;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.helper.ReferenceRegisterHelper;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

public class ReferenceClientImpl implements ReferenceClient {
    private final SofaRuntimeContext sofaRuntimeContext;

    public ReferenceClientImpl(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T reference(ReferenceParam<T> referenceParam) {
        ReferenceImpl reference = new ReferenceImpl(referenceParam.getUniqueId(),
            referenceParam.getInterfaceType(), InterfaceMode.api, referenceParam.isLocalFirst(),
            referenceParam.isJvmService());
        if (referenceParam.getBindingParam() == null) {
            reference.addBinding(new JvmBinding());
        } else {
            reference.addBinding(convert(referenceParam.getBindingParam(), sofaRuntimeContext, true));
        }
        return (T) ReferenceRegisterHelper.registerReference(reference, sofaRuntimeContext);
    }

    /** Turns a binding parameter into a binding through the application's converter of its type. */
    @SuppressWarnings("unchecked")
    static Binding convert(BindingParam bindingParam, SofaRuntimeContext context, boolean inBinding) {
        BindingConverter converter = SofaFrameworkHolder.injector
            .getInstance(PluginServiceManager.class)
            .getBindingConverterFactory(context.getAppName())
            .getBindingConverter(bindingParam.getBindingType());
        if (converter == null) {
            throw new ServiceRuntimeException("no binding converter for "
                                              + bindingParam.getBindingType());
        }
        BindingConverterContext converterContext = new BindingConverterContext();
        converterContext.setInBinding(inBinding);
        converterContext.setAppName(context.getAppName());
        converterContext.setAppClassLoader(context.getAppClassLoader());
        return converter.convert(bindingParam, converterContext);
    }
}
