/*
 * Health check that fails while the application's runtime manager reports its pipeline unfinished,
 * and can be skipped per application through configuration.
 */
package com.alipay.sofa.runtime.ce.integration.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;
import com.google.inject.Singleton;

/**
 *
 * PipelineCheckHandler
 *
 */
@Singleton
public class PipelineCheckHandler implements CheckHandler {

    @Override
    public String getStage() {
        return "pipeline";
    }

    @Override
    public boolean getDefaultIgnore() {
        return false;
    }

    @Override
    public void check(HealthCheckContext context) {
        // The runtime manager is looked up by the app name carried in the check context.
        SofaRuntimeManager runtimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(context.getAppName());
        // A pass only appends a message. passed is set false on failure and never set true here,
        // so an earlier handler's failure stands.
        if (runtimeManager.isPipelineFinished()) {
            context.appendMsg(getStage(), "pipeline check");
        } else {
            context.setPassed(false);
            context.appendMsg(getStage(), "pipeline check", false, "pipeline not finished.");
        }
    }

    @Override
    public boolean isIgnored(AppConfiguration appConfiguration) {
        String skipAll = appConfiguration.getPropertyValue("sofa_runtime_skip_all_health_check");
        String skipPipelineCheck = appConfiguration
            .getPropertyValue("sofa_runtime_skip_pipeline_health_check");
        // Either flag equal to "true" in any case skips the check; missing values count as not
        // skipped.
        return "true".equalsIgnoreCase(skipAll) || "true".equalsIgnoreCase(skipPipelineCheck);
    }
}
