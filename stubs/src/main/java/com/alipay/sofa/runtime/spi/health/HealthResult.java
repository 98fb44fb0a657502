/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.health;

public class HealthResult {
    private final boolean healthy;
    private final String  healthReport;

    public HealthResult(boolean healthy, String healthReport) {
        this.healthy = healthy;
        this.healthReport = healthReport;
    }

    public HealthResult(boolean healthy) {
        this(healthy, null);
    }

    public boolean isHealthy() {
        return healthy;
    }

    public String getHealthReport() {
        return healthReport;
    }
}
