/*
 * Describes one circuit-breaker rule as a mutable bean. It holds the service type and dataId it
 * targets, scope and trigger condition lists, a CircuitBreakerConfig with its thresholds and
 * window, a list of actions and a log setting. Setters return this, so a rule can be built in one
 * chained expression. Equality and hashing cover all seven fields, so rules inside a
 * CircuitBreakerAppRule compare by content.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.google.common.base.Objects;

import java.util.List;

public class CircuitBreakerRule {
    //作用服务类型
    private  String         serviceType;
    private String          dataId;
    //作用范围
    private List<BaseCondition> scopes;
    //熔断配置
    private CircuitBreakerConfig config;
    //熔断生效的匹配条件
    private List<BaseCondition> conditions;
    //熔断触发后将执行的动作
    private List<Action>    actions;
    //日志配置
    private LogConfig        logConfig;

    public String getServiceType() {
        return serviceType;
    }

    public CircuitBreakerRule setServiceType(String serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    public String getDataId() {
        return dataId;
    }

    public CircuitBreakerRule setDataId(String dataId) {
        this.dataId = dataId;
        return this;
    }

    public List<BaseCondition> getScopes() {
        return scopes;
    }

    public CircuitBreakerRule setScopes(List<BaseCondition> scopes) {
        this.scopes = scopes;
        return this;
    }

    public CircuitBreakerConfig getConfig() {
        return config;
    }

    /**
     * The config is held by reference, so changing it after this call also changes this rule's
     * equals and hashCode results.
     */
    public CircuitBreakerRule setConfig(CircuitBreakerConfig config) {
        this.config = config;
        return this;
    }

    public List<BaseCondition> getConditions() {
        return conditions;
    }

    public CircuitBreakerRule setConditions(List<BaseCondition> conditions) {
        this.conditions = conditions;
        return this;
    }

    public List<Action> getActions() {
        return actions;
    }

    public CircuitBreakerRule setActions(List<Action> actions) {
        this.actions = actions;
        return this;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public CircuitBreakerRule setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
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
        CircuitBreakerRule that = (CircuitBreakerRule) object;
        // Compares all seven fields null-safely. The lists use List.equals, so element order
        // matters, and matching BaseCondition, Action and LogConfig values relies on those
        // classes' own equals.
        return Objects.equal(serviceType, that.serviceType) && Objects.equal(
            dataId, that.dataId) && Objects.equal(scopes, that.scopes) &&
            Objects.equal(config, that.config) && Objects.equal(conditions, that.conditions)
            && Objects.equal(actions, that.actions) && Objects.equal(logConfig,
            that.logConfig);
    }

    @Override
    public int hashCode() {
        // Covers the same seven fields as equals, so equal rules produce the same hash.
        return Objects.hashCode(serviceType, dataId, scopes, config, conditions,
            actions, logConfig);
    }

    @Override
    public String toString() {
        // Nested lists and the config are rendered through their own toString methods, while the
        // two string fields are quoted.
        return "CircuitBreakerRule{" +
            "serviceType='" + serviceType + '\'' +
            ", dataId='" + dataId + '\'' +
            ", scopes=" + scopes +
            ", config=" + config +
            ", conditions=" + conditions +
            ", actions=" + actions +
            ", logConfig=" + logConfig +
            '}';
    }
}
