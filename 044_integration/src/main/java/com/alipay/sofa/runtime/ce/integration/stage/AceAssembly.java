/*
 * Builds the deployment pipeline for artifacts with the suffix "ace". The kernel's Assembly base
 * receives the OSGi bundle context and calls addDeploymentStages to fill a pipeline, and the
 * stages run in the order they are appended. Later stages read properties and state that earlier
 * stages put on the shared InstallArtifact. For example, the bundle is installed before the app is
 * started, and the health check result is recorded before the stages that read it.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.deployer.core.Assembly;
import com.alipay.cloudengine.kernel.spi.pipeline.Pipeline;

import org.osgi.framework.BundleContext;

/**
 * definition of the deployment pipeline of ace
 *
 */
public class AceAssembly extends Assembly {

    /**
     * Keeps the bundle context in the base class, which exposes it as this.context for the Spring
     * context stage.
     */
    public AceAssembly(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void addDeploymentStages(Pipeline compensationPipeline) {
        // Order matters: AceBundleInstallStage must come before AppStartingStage and
        // AppConfigurationProcessStage, which use the installed bundle, and HealthCheckStage must
        // come before the stages that read SOFA_HEALTH_CHECK_RESULT.
        compensationPipeline.appendStage(new SystemPropertiesLoadingStage())
            .appendStage(new AcePluginInstallStage())
            .appendStage(new WebAppIdentifyStage())
            .appendStage(new ModelCreatingStage())
            .appendStage(new TransformationStage())
            .appendStage(new WebContextCreatingStage())
            .appendStage(new AceBundleInstallStage())
            .appendStage(new AppStartingStage())
            .appendStage(new PropertiesHandleStage())
            .appendStage(new LogConfigurationStage())
            .appendStage(new AppConfigurationProcessStage())
            .appendStage(new SofaRuntimeCreateStage())
            .appendStage(new TracerDrmRegisterStage())
            .appendStage(new CommonConfigsRegisterStage())
            .appendStage(new SpringContextInstallStage(this.context))
            .appendStage(new WebContextInstallStage())
            .appendStage(new DeployCompletionHandleStage())
            .appendStage(new HealthCheckStage())
            .appendStage(new AppStartedNotificationStage())
            .appendStage(new ModuleLogOutputStage())
            .appendStage(new MetricsReportStage())
            .appendStage(new FinishPipelineStage());
    }

    @Override
    public String supportArtifactSuffix() {
        return "ace";
    }

    @Override
    public String getPluginDeployerName() {
        return "com.alipay.sofa.runtime";
    }
}
