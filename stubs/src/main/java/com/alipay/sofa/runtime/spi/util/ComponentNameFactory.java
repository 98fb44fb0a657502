/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.util;

import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.model.ComponentType;

public class ComponentNameFactory {
    public static ComponentName createComponentName(ComponentType type, Class<?> clazz) {
        return new ComponentName(type, clazz.getName());
    }

    public static ComponentName createComponentName(ComponentType type, String name) {
        return new ComponentName(type, name);
    }

    public static ComponentName createComponentName(ComponentType type, Class<?> clazz, String uniqueId) {
        return new ComponentName(type, clazz.getName()
                                       + (uniqueId == null || uniqueId.isEmpty() ? "" : ":" + uniqueId));
    }
}
