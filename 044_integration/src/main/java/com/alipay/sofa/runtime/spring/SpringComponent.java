/*
 * Wraps a module's Spring context as a runtime component named from the shared "Spring" type and
 * the module name; health combines the context's active flag with the component status, and
 * deactivation closes the context.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;
import com.alipay.sofa.runtime.spi.component.Implementation;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.health.HealthResult;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;
import org.springframework.context.ConfigurableApplicationContext;

import java.util.Map;

/**
 * A module's Spring context kept as a component of the application; healthy while it is active.
 */
public class SpringComponent extends AbstractComponent {
    public static final ComponentType SPRING_COMPONENT_TYPE = new ComponentType("Spring");

    public SpringComponent(String moduleName, Implementation implementation,
                           SofaRuntimeContext sofaRuntimeContext) {
        this.implementation = implementation;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.componentName = ComponentNameFactory.createComponentName(SPRING_COMPONENT_TYPE,
            moduleName);
    }

    @Override
    public ComponentType getType() {
        return SPRING_COMPONENT_TYPE;
    }

    @Override
    public Map<String, Property> getProperties() {
        // Returns null rather than an empty map, so callers have to handle null.
        return null;
    }

    @Override
    public HealthResult isHealthy() {
        Object target = implementation.getTarget();
        // A target that is not a ConfigurableApplicationContext cannot be asked, so it counts as
        // active.
        boolean active = !(target instanceof ConfigurableApplicationContext)
                         || ((ConfigurableApplicationContext) target).isActive();
        // Healthy needs both an active context and status ACTIVATED; the message is set only for
        // an inactive context, so an active context whose component is not yet activated reports
        // unhealthy with a null message.
        return new HealthResult(active && componentStatus == ComponentStatus.ACTIVATED, active ? null
            : "Spring context " + componentName.getRawName() + " is not active");
    }

    @Override
    public void deactivate() {
        // The context is closed before the base deactivation, so its beans are destroyed first.
        Object target = implementation.getTarget();
        if (target instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) target).close();
        }
        super.deactivate();
    }
}
