/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component.impl;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.AbstractContract;
import com.alipay.sofa.runtime.service.component.Service;

import java.util.Map;

public class ServiceImpl extends AbstractContract implements Service {
    private final Object target;

    public ServiceImpl(String uniqueId, Class<?> interfaceType, InterfaceMode interfaceMode, Object target) {
        this(uniqueId, interfaceType, interfaceMode, target, null);
    }

    public ServiceImpl(String uniqueId, Class<?> interfaceType, InterfaceMode interfaceMode,
                       Object target, Map<String, String> properties) {
        super(uniqueId, interfaceType, interfaceMode, properties);
        this.target = target;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return interfaceType.getName() + (uniqueId.isEmpty() ? "" : ":" + uniqueId);
    }
}
