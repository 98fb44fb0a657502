/*
 * Presents a module's ApplicationContext, under a given name, as a component implementation whose
 * target is the context itself.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.component.Implementation;
import org.springframework.context.ApplicationContext;

/**
 * A module's Spring context as the implementation of its component.
 */
public class SpringContextImplementationImpl implements Implementation {
    private final String             name;
    private final ApplicationContext applicationContext;

    public SpringContextImplementationImpl(String name, ApplicationContext applicationContext) {
        this.name = name;
        this.applicationContext = applicationContext;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getTarget() {
        return applicationContext;
    }

    @Override
    public Class<?> getTargetClass() {
        // Reports the runtime class of the context, such as a concrete subclass, not the
        // ApplicationContext interface.
        return applicationContext.getClass();
    }
}
