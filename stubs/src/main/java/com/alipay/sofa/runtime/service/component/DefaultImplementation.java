/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component;

import com.alipay.sofa.runtime.spi.component.Implementation;

public class DefaultImplementation implements Implementation {
    private final String name;
    private final Object target;

    public DefaultImplementation(String name, Object target) {
        this.name = name;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public Class<?> getTargetClass() {
        return target == null ? null : target.getClass();
    }
}
