/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.health;

import java.util.List;

public class CheckResult {
    private final boolean      allPassed;
    private final List<String> reports;

    public CheckResult(boolean allPassed, List<String> reports) {
        this.allPassed = allPassed;
        this.reports = reports;
    }

    public boolean isAllPassed() {
        return allPassed;
    }

    public List<String> getReports() {
        return reports;
    }
}
