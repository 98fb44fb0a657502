/* Stand-in for the runtime core: extension points and extensions, kept as components of the application. */
package com.alipay.sofa.runtime.ext.component;

import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.util.Map;

/** A named extension point whose target bean takes the contributions of extensions. */
public class ExtensionPointComponent extends AbstractComponent {
    public static final ComponentType EXTENSION_POINT_COMPONENT_TYPE = new ComponentType(
                                                                         "extension-point");

    private final Object                target;

    public ExtensionPointComponent(String name, Object target, SofaRuntimeContext sofaRuntimeContext) {
        this.target = target;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.componentName = ComponentNameFactory.createComponentName(EXTENSION_POINT_COMPONENT_TYPE,
            name);
    }

    public Object getTarget() {
        return target;
    }

    @Override
    public ComponentType getType() {
        return EXTENSION_POINT_COMPONENT_TYPE;
    }

    @Override
    public Map<String, Property> getProperties() {
        return null;
    }
}
