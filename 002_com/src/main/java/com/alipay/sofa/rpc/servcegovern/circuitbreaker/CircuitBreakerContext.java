/*
 * Holds one circuit's rule and MetricCollector together with the mutable state that
 * CircuitBreakerCommand and its status tasks share. That state is an atomic status starting at
 * CLOSE and an atomic slot for the half-open probe's trace id. The reject flag is computed once
 * from the rule's actions.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.model.Action;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.BadRequestException;

public class CircuitBreakerContext {

    private final CircuitBreakerRule circuitBreakerRule;
    private final MetricCollector    metricCollector;
    /**
     * The command changes this status only through compareAndSet, so concurrent requests each see
     * one transition.
     */
    private final AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus;
    /**
     * Null when no half-open probe is tracked; startCommand sets it to the probe's trace id and
     * endCommand clears it.
     */
    private final AtomicReference<String> halfOpenStatusPassedCommand;
    private final Boolean                            reject;

    public CircuitBreakerContext(CircuitBreakerRule circuitBreakerRule,
                                 MetricCollector metricCollector) {
        // Both parts are required; a null is reported as a JAX-RS BadRequestException.
        if (circuitBreakerRule == null || metricCollector == null) {
            throw new BadRequestException("circuitBreakerRule or metricCollector is null");
        }
        this.circuitBreakerRule = circuitBreakerRule;
        this.metricCollector = metricCollector;
        this.circuitBreakerStatus = new AtomicReference<>(CircuitBreakerStatusEnum.CLOSE);
        this.halfOpenStatusPassedCommand = new AtomicReference<>();
        this.reject = isReject(circuitBreakerRule);
    }

    /**
     * True if the type code of any action maps to ActionType.REJECT; a null or empty action list
     * gives false.
     */
    private boolean isReject(CircuitBreakerRule circuitBreakerRule) {
        List<Action> actions = circuitBreakerRule.getActions();
        if (actions == null || actions.isEmpty()) {
            return false;
        }
        for (Action action : actions) {
            ActionType actionType = ActionType.valueOfCode(action.getType());
            if (actionType == ActionType.REJECT) {
                return true;
            }
        }
        return false;
    }

    public Boolean getReject() {
        return reject;
    }

    public CircuitBreakerRule getCircuitBreakerRule() {
        return circuitBreakerRule;
    }

    public AtomicReference<CircuitBreakerStatusEnum> getCircuitBreakerStatus() {
        return circuitBreakerStatus;
    }

    public MetricCollector getMetricCollector() {
        return metricCollector;
    }

    public AtomicReference<String> getHalfOpenStatusPassedCommand() {
        return halfOpenStatusPassedCommand;
    }
}
