/*
 * Pipeline stage that takes the application model and runtime context from the install artifact's
 * properties. It builds one multi-line report listing each installed module with its elapsed time,
 * followed by each failed module. The report goes to both the startup log and the default log. The
 * installed and failed lists must already be filled, as SpringContextInstallStage does; if either
 * property is missing, the casts or calls here throw.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

/**
 * Writes which modules of the application started, with their start time, and which failed, to
 * the application's startup log.
 */
public class ModuleLogOutputStage implements PipelineStage {
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) installArtifact
            .getProperty("SOFA-Runtime-Context");
        DynamicLogger logger = sofaRuntimeContext.getDynamicLogger(DynamicLogName.APP_STARTUP_LOG);
        // For app "a" with installed module m1 at 120 ms and failed module m2, the text is "Spring
        // context of a:\n  installed:\n    m1 [120 ms]\n  failed:\n    m2".
        StringBuilder sb = new StringBuilder("Spring context of ").append(
            installArtifact.getAppName()).append(":\n  installed:");
        for (DeploymentDescriptor dd : application.getInstalled()) {
            sb.append("\n    ").append(dd.getModuleName()).append(" [")
                .append(dd.getElapsedTime()).append(" ms]");
        }
        sb.append("\n  failed:");
        for (DeploymentDescriptor dd : application.getFailed()) {
            sb.append("\n    ").append(dd.getModuleName());
        }
        logger.info(sb.toString());
        SofaLogger.DEFAULT_LOG.info(sb.toString());
        // Failures are additionally reported at error level, to the startup log only, using the
        // list's toString.
        if (!application.getFailed().isEmpty()) {
            logger.error("Modules failed to install: " + application.getFailed());
        }
    }
}
