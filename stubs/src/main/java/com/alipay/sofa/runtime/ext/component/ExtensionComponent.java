/* Stand-in for the runtime core: extension points and extensions, kept as components of the application. */
package com.alipay.sofa.runtime.ext.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.lang.reflect.Method;
import java.util.Map;

/** A contribution to an extension point: on activation it is handed to the point's registerExtension(Object). */
public class ExtensionComponent extends AbstractComponent {
    public static final ComponentType EXTENSION_COMPONENT_TYPE = new ComponentType("extension");

    private final String              point;
    private final Object              contribution;

    public ExtensionComponent(String bean, String point, Object contribution,
                              SofaRuntimeContext sofaRuntimeContext) {
        this.point = point;
        this.contribution = contribution;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.componentName = ComponentNameFactory.createComponentName(EXTENSION_COMPONENT_TYPE, bean
                                                                                                + "/"
                                                                                                + point);
    }

    @Override
    public ComponentType getType() {
        return EXTENSION_COMPONENT_TYPE;
    }

    @Override
    public Map<String, Property> getProperties() {
        return null;
    }

    @Override
    public void activate() throws ServiceRuntimeException {
        if (componentStatus != ComponentStatus.RESOLVED) {
            return;
        }
        ComponentInfo info = sofaRuntimeContext.getComponentManager().getComponentInfo(
            ComponentNameFactory.createComponentName(
                ExtensionPointComponent.EXTENSION_POINT_COMPONENT_TYPE, point));
        if (!(info instanceof ExtensionPointComponent)) {
            return;
        }
        Object target = ((ExtensionPointComponent) info).getTarget();
        try {
            Method method = target.getClass().getMethod("registerExtension", Object.class);
            method.invoke(target, contribution);
        } catch (Exception e) {
            throw new ServiceRuntimeException("register extension to " + point + " failed", e);
        }
        componentStatus = ComponentStatus.ACTIVATED;
    }
}
