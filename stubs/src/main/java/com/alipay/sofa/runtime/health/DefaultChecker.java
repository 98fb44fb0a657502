/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.health;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Readiness: runs the runtime's CheckHandlers over every deployed application. */
public class DefaultChecker {
    private static final DefaultChecker SINGLETON = new DefaultChecker();

    private volatile CheckResult        checkResult;

    public static DefaultChecker getSingleton() {
        return SINGLETON;
    }

    public CheckResult readinessCheck(boolean healthCheckPassed) {
        CheckResult result = checkResult(Collections.emptyMap(), true, true);
        List<String> reports = new ArrayList<String>(result.getReports());
        reports.add("[startup-health-check] " + (healthCheckPassed ? "passed" : "failed"));
        return new CheckResult(result.isAllPassed() && healthCheckPassed, reports);
    }

    /** The handlers that an application's settings ignore are skipped, unless ignoring is off. */
    public CheckResult checkResult(Map<?, ?> params, boolean useIgnore, boolean details) {
        Set<CheckHandler> handlers = SofaFrameworkHolder.injector.getInstance(Key
            .get(new TypeLiteral<Set<CheckHandler>>() {
            }));
        boolean allPassed = true;
        List<String> reports = new ArrayList<String>();
        for (String appName : SofaFrameworkHolder.sofaFramework.getSofaFrameworkAppNames()) {
            SofaRuntimeContext context = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName);
            for (CheckHandler handler : handlers) {
                boolean ignored = context.getAppConfiguration() != null
                                  && handler.isIgnored(context.getAppConfiguration());
                if (useIgnore && ignored) {
                    continue;
                }
                HealthCheckContext checkContext = new HealthCheckContext(appName);
                handler.check(checkContext);
                allPassed &= checkContext.isPassed();
                if (details) {
                    reports.addAll(checkContext.getMsgs());
                }
            }
        }
        return new CheckResult(allPassed, reports);
    }

    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }
}
