/*
 * Initializes SwitchResourceManager once, on the first application that reaches this stage, with
 * that app's class loader set as the thread context class loader. A static AtomicBoolean guards
 * the work, so concurrent and later deployments skip it. Under multi-deploy the cloud application
 * name is used instead of the single app's name.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.middleware.switcher.manager.SwitchResourceManager;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class CommonConfigsRegisterStage implements PipelineStage {
    /**
     * Static, so the flag is shared by every instance of this stage; compareAndSet lets exactly
     * one caller win.
     */
    private static final AtomicBoolean INIT = new AtomicBoolean(false);

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " CommonConfigsRegisterStage Start +++++++++++++++++");

        //CommonConfigs is shared by all application so we just register when first application is being deployed
        if (INIT.compareAndSet(false, true)) {
            doRegisterCommonConfigs(installArtifact);
        }
    }

    private void doRegisterCommonConfigs(InstallArtifact installArtifact) throws DeploymentException {
        // Needs the runtime context that an earlier stage stored under SOFA-Runtime-Context.
        SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) installArtifact.getProperty("SOFA-Runtime-Context");
        ClassLoader oldThreadClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The app's loader is the context class loader only while init runs; the previous
            // loader is restored in finally, even when init fails.
            Thread.currentThread().setContextClassLoader(
                    sofaRuntimeContext.getAppClassLoader());
            String appName = MultiDeployUtil.isMultiDeploy() ? MultiDeployUtil
                    .getCloudApplicationName() : sofaRuntimeContext.getAppName();
            registerResourceManager(appName);
        } catch (Throwable e) {
            // INIT is already true at this point, so after a failure later deployments do not
            // retry the registration.
            throw new DeploymentException(
                    "Error occurred while register common configs and load tracer configuration",
                    e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldThreadClassLoader);
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " CommonConfigsRegisterStage End +++++++++++++++++");
    }

    private void registerResourceManager(String appName) {
        SwitchResourceManager.init(appName);
    }
}
