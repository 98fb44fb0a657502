/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component.impl;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.AbstractContract;
import com.alipay.sofa.runtime.service.component.Reference;

import java.util.Map;

public class ReferenceImpl extends AbstractContract implements Reference {
    private final boolean jvmFirst;
    private final boolean jvmService;

    public ReferenceImpl(String uniqueId, Class<?> interfaceType, InterfaceMode interfaceMode,
                         boolean jvmFirst, boolean jvmService) {
        this(uniqueId, interfaceType, interfaceMode, jvmFirst, jvmService, null);
    }

    public ReferenceImpl(String uniqueId, Class<?> interfaceType, InterfaceMode interfaceMode,
                         boolean jvmFirst, boolean jvmService, Map<String, String> properties) {
        super(uniqueId, interfaceType, interfaceMode, properties);
        this.jvmFirst = jvmFirst;
        this.jvmService = jvmService;
    }

    @Override
    public boolean isJvmFirst() {
        return jvmFirst;
    }

    /** local-first as the reference's attribute set it (kept as jvm-first) */
    @Override
    public boolean isLocalFirst() {
        return jvmFirst;
    }

    @Override
    public boolean isJvmService() {
        return jvmService;
    }

    @Override
    public String toString() {
        return interfaceType.getName() + (uniqueId.isEmpty() ? "" : ":" + uniqueId);
    }
}
