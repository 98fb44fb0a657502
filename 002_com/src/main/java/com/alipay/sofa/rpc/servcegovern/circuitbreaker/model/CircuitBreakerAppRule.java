/*
 * Groups a list of circuit-breaker rules under one application name in a mutable bean whose
 * setters return this for chaining. Equality is based on content.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.google.common.base.Objects;

import java.util.List;

public class CircuitBreakerAppRule {
    private String                 appName;
    private List<CircuitBreakerRule> circuitBreakerRules;

    public String getAppName() {
        return appName;
    }

    public CircuitBreakerAppRule setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public List<CircuitBreakerRule> getCircuitBreakerRules() {
        return circuitBreakerRules;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through this
     * object and through its equals and hashCode.
     */
    public CircuitBreakerAppRule setCircuitBreakerRules(List<CircuitBreakerRule> circuitBreakerRules) {
        this.circuitBreakerRules = circuitBreakerRules;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        CircuitBreakerAppRule that = (CircuitBreakerAppRule) object;
        // Objects.equal is null-safe. The list comparison follows List.equals, so rule order
        // matters and each CircuitBreakerRule's own equals decides element equality.
        return Objects.equal(appName, that.appName) && Objects.equal(
            circuitBreakerRules, that.circuitBreakerRules);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(appName, circuitBreakerRules);
    }

    @Override
    public String toString() {
        return "CircuitBreakerAppRule{" +
            "appName='" + appName + '\'' +
            ", circuitBreakerRules=" + circuitBreakerRules +
            '}';
    }
}
