/*
 * Ends the pipeline for an application. It tells the runtime manager that the pipeline has
 * finished and computes a readiness result from whether the health check stage recorded SUCCESS.
 * It stores that result on the shared DefaultChecker singleton and prints a started message to
 * standard output. The app's runtime manager must already be registered.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.health.CheckResult;
import com.alipay.sofa.runtime.health.DefaultChecker;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.util.Calendar;

public class FinishPipelineStage implements PipelineStage {
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {

        String appName = installArtifact.getAppName();
        SofaRuntimeManager sofaRuntimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(appName);
        SofaRuntimeContext sofaRuntimeContext = sofaRuntimeManager.getSofaRuntimeContext();
        sofaRuntimeManager.finishPipeline();

        // Any value other than SUCCESS, including a missing property, counts as a failed health
        // check for readiness.
        boolean healthCheckStage = "SUCCESS".equals(installArtifact
            .getProperty("SOFA_HEALTH_CHECK_RESULT"));
        CheckResult checkResult = DefaultChecker.getSingleton().readinessCheck(healthCheckStage);

        // The result is kept on the shared checker singleton rather than returned.
        DefaultChecker.getSingleton().setCheckResult(checkResult);

        //print the startup message to the console
        System.out.println(sdf.format(Calendar.getInstance().getTime()) + " "
                           + sofaRuntimeContext.getAppName() + " Started in CloudEngine");

    }
}
