/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.model;

public class ComponentStatus {
    public static final ComponentStatus UNREGISTERED = new ComponentStatus("unregistered");
    public static final ComponentStatus REGISTERED   = new ComponentStatus("registered");
    public static final ComponentStatus RESOLVED     = new ComponentStatus("resolved");
    public static final ComponentStatus ACTIVATED    = new ComponentStatus("activated");

    private final String desc;

    public ComponentStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
