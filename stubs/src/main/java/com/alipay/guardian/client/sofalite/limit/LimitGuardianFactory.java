/* Stand-in for the limiting client's limit-rule factory: keeps the last rules pushed. */
package com.alipay.guardian.client.sofalite.limit;

import com.alipay.guardian.client.rule.GuardianFactory;

public class LimitGuardianFactory implements GuardianFactory {

    private volatile String rules;

    @Override
    public void loadRules(String rules) {
        this.rules = rules;
    }

    public String getRules() {
        return rules;
    }
}
