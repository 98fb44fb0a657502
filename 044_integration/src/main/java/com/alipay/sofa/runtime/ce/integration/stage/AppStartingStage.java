/*
 * Starts the installed application artifact, then gives its ApplicationRuntimeModel the plugin
 * bundle context from SofaActivator.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.log.SofaLogger;

public class AppStartingStage implements PipelineStage {
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AppStartingStage Start +++++++++++++++++");

        installArtifact.start();

        // An earlier stage in the pipeline must already have stored the model under the
        // APPLICATION property.
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        application.setBundleContext(SofaActivator.sofaPluginBundleContext);

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AppStartingStage End +++++++++++++++++");
    }
}
