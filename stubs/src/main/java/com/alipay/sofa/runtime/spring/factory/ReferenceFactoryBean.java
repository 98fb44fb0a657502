/* Stand-in for the runtime core: the factory beans behind the service and reference XML tags. */
package com.alipay.sofa.runtime.spring.factory;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.helper.ReferenceRegisterHelper;
import com.alipay.sofa.runtime.spi.binding.Binding;

/** A {@code <reference>}: registers a reference component; the bean is the proxy its binding made. */
public class ReferenceFactoryBean extends AbstractContractFactoryBean {
    protected boolean localFirst = true;
    protected boolean jvmService;
    protected Object  proxy;

    protected Reference buildReference() {
        return new ReferenceImpl(uniqueId, getInterfaceClass(), InterfaceMode.spring, localFirst,
            jvmService);
    }

    @Override
    protected boolean isInBinding() {
        return true;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Reference reference = buildReference();
        for (Binding binding : getBindings()) {
            reference.addBinding(binding);
        }
        if (!reference.hasBinding()) {
            reference.addBinding(new JvmBinding());
        }
        proxy = ReferenceRegisterHelper.registerReference(reference, sofaRuntimeContext);
    }

    public void setLocalFirst(boolean localFirst) {
        this.localFirst = localFirst;
    }

    public void setJvmService(boolean jvmService) {
        this.jvmService = jvmService;
    }

    @Override
    public Object getObject() {
        return proxy;
    }

    @Override
    public Class<?> getObjectType() {
        return interfaceType == null ? null : getInterfaceClass();
    }
}
