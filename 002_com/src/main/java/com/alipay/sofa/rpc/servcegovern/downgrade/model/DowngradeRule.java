/*
 * Value object for one downgrade rule, compared by all five of its fields. Equality of two rules
 * therefore also depends on how conditions, actions and log config define equals.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade.model;

import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.google.common.base.Objects;

import java.util.List;

/**
 * 降级规则：全部条件命中时执行其动作
 */
public class DowngradeRule {

    private String              name;

    /**
     * Primitive, so it defaults to false: a rule is off unless enabled is set.
     */
    private boolean             enabled;

    private List<BaseCondition> conditions;

    private List<Action>        actions;

    /**
     * May stay null; nothing here substitutes LogConfig.DEFAULT_LOG_CONFIG.
     */
    private LogConfig           logConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<BaseCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<BaseCondition> conditions) {
        this.conditions = conditions;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a DowngradeRule.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DowngradeRule that = (DowngradeRule) o;
        // Lists compare element by element in order, so the same conditions in a different order
        // make two rules unequal.
        return enabled == that.enabled && Objects.equal(name, that.name)
               && Objects.equal(conditions, that.conditions) && Objects.equal(actions, that.actions)
               && Objects.equal(logConfig, that.logConfig);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal rules give equal hashes.
        return Objects.hashCode(name, enabled, conditions, actions, logConfig);
    }
}
