/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.component;

import com.alipay.sofa.runtime.model.ComponentType;

public class ComponentName {
    private final ComponentType type;
    private final String        name;
    private final String        rawName;

    public ComponentName(ComponentType type, String name) {
        this.type = type;
        this.rawName = name;
        this.name = type.getName() + ":" + name;
    }

    public ComponentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRawName() {
        return rawName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentName && name.equals(((ComponentName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
