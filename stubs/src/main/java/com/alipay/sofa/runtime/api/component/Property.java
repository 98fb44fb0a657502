/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.component;

public class Property {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
