/* Stand-in for the limiting client's rule factory: takes the rules pushed through dynamic
   config. */
package com.alipay.guardian.client.rule;

public interface GuardianFactory {

    void loadRules(String rules);
}
