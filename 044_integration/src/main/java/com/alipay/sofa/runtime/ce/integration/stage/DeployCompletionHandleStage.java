/*
 * Looks up the application's runtime manager by app name and calls handleDeployCompletion with the
 * app's class loader set as the thread context class loader. The previous loader is restored
 * afterwards. A missing manager, or any error from the call, fails the deployment with a
 * DeploymentException.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

public class DeployCompletionHandleStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " DeployCompletionHandleStage Start +++++++++++++++++");

        String appName = installArtifact.getAppName();
        SofaRuntimeManager sofaRuntimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(appName);
        if (sofaRuntimeManager == null) {
            throw new DeploymentException("Can not find SofaRuntimeManager of app " + appName
                                          + " in SOFA framework.");
        }

        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // A null app loader leaves the current context loader in place rather than setting it
            // to null.
            if (sofaRuntimeManager.getAppClassLoader() != null) {
                Thread.currentThread().setContextClassLoader(sofaRuntimeManager.getAppClassLoader());
            }
            sofaRuntimeManager.handleDeployCompletion();
        } catch (Throwable e) {
            throw new DeploymentException("ComponentRuntimeManager call handleDeployCompletion got error", e);
        } finally {
            // Restored even on failure, so the deploying thread does not keep the app's loader.
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " DeployCompletionHandleStage End +++++++++++++++++");
    }

}
