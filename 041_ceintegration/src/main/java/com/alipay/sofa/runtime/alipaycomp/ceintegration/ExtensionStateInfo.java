package com.alipay.sofa.runtime.alipaycomp.ceintegration;

/**
 * An extension or extension point with its health and state, as reported to the metrics registry.
 */
public class ExtensionStateInfo {
    private final String  name;
    private final boolean healthy;
    private final String  state;

    public ExtensionStateInfo(String name, boolean healthy, String state) {
        this.name = name;
        this.healthy = healthy;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public String getState() {
        return state;
    }
}
