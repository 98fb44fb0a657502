/*
 * Value object for an application's set of downgrade rules. Equals and hashCode cover the app
 * name, the flag and the rule list, so comparing two groups compares every rule in turn.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade.model;

import com.google.common.base.Objects;

import java.util.List;

/**
 * 应用的降级规则组，由动态配置 downgradeRule 的JSON解析而来
 */
public class DowngradeRuleGroup {

    private String              appName;

    /**
     * Defaults to false, so a group stays off until enabled is set.
     */
    private boolean             enabled;

    private List<DowngradeRule> downgradeRules;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<DowngradeRule> getDowngradeRules() {
        return downgradeRules;
    }

    public void setDowngradeRules(List<DowngradeRule> downgradeRules) {
        this.downgradeRules = downgradeRules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DowngradeRuleGroup that = (DowngradeRuleGroup) o;
        // Rule lists compare in order, and a null list equals only another null list, not an empty
        // one.
        return enabled == that.enabled && Objects.equal(appName, that.appName)
               && Objects.equal(downgradeRules, that.downgradeRules);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the two consistent.
        return Objects.hashCode(appName, enabled, downgradeRules);
    }
}
