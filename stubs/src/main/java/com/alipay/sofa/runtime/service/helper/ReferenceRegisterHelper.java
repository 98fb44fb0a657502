/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.helper;

import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.component.ReferenceComponent;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public class ReferenceRegisterHelper {
    /** Registers the reference as a component of the application and gives back its proxy. */
    public static Object registerReference(Reference reference, SofaRuntimeContext sofaRuntimeContext) {
        if (!reference.hasBinding()) {
            reference.addBinding(new JvmBinding());
        }
        ReferenceComponent component = new ReferenceComponent(reference, sofaRuntimeContext);
        ReferenceComponent registered = (ReferenceComponent) sofaRuntimeContext.getComponentManager()
            .register(component);
        return registered.getProxy();
    }
}
