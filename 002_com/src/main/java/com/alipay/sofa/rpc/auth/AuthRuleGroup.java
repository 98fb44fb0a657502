/*
 * Plain bean for a service's rule group: its type string, an enable flag and the rules it
 * contains.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * 服务的访问规则组：黑名单或白名单，及其规则；由动态配置中的JSON解析而来
 */
public class AuthRuleGroup {

    /**
     * BLACKLIST 或 WHITELIST
     */
    private String         type;

    /**
     * Defaults to true, so a group is enabled unless setEnable(false) is called.
     */
    private boolean        enable = true;

    /**
     * Held as given by setRules and null until then.
     */
    private List<AuthRule> rules;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean enable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<AuthRule> getRules() {
        return rules;
    }

    public void setRules(List<AuthRule> rules) {
        this.rules = rules;
    }
}
