/*
 * Immutable value whose five fields are set once in the constructor and only read afterwards.
 * Nothing is validated, so any of the strings may be null.
 */
package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

/**
 * A service or reference with its health, state and bindings.
 */
public class ServiceReferenceStateInfo {
    private final String  name;
    private final String  uniqueId;
    private final boolean healthy;
    private final String  state;
    /**
     * Bindings are held as one string, not as a collection.
     */
    private final String  bindings;

    public ServiceReferenceStateInfo(String name, String uniqueId, boolean healthy, String state,
                                     String bindings) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.healthy = healthy;
        this.state = state;
        this.bindings = bindings;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public String getState() {
        return state;
    }

    public String getBindings() {
        return bindings;
    }
}
