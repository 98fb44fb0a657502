/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.model;

public class ComponentType {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentType && name.equals(((ComponentType) o).name);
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
