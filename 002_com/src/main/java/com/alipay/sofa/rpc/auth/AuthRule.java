/*
 * Plain bean for one access rule: a name, an enable flag, a mode string and the list of items that
 * make up the rule.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * 一条访问规则：全部条目匹配时命中；mode 为 OBSERVER 时只记录不拦截
 */
public class AuthRule {

    private String             name;

    /**
     * Defaults to true, so a rule is enabled unless setEnable(false) is called.
     */
    private boolean            enable = true;

    private String             mode;

    /**
     * Held as given by setRuleItems with no copy made, and null until then.
     */
    private List<AuthRuleItem> ruleItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean enable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<AuthRuleItem> getRuleItems() {
        return ruleItems;
    }

    public void setRuleItems(List<AuthRuleItem> ruleItems) {
        this.ruleItems = ruleItems;
    }
}
