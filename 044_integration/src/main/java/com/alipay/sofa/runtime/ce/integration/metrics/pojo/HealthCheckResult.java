package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

import java.util.List;

/**
 * The readiness status (UP or DOWN) with the check reports.
 */
public class HealthCheckResult {
    private final String       status;
    private final List<String> reports;

    public HealthCheckResult(String status, List<String> reports) {
        this.status = status;
        this.reports = reports;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getReports() {
        return reports;
    }
}
