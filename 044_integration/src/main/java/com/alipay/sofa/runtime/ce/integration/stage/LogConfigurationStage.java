/*
 * Sets up logging for the application being installed. It uses the artifact's "SYSTEM_PROPERTIES"
 * map and the bundle's class loader, and turns any failure into a DeploymentException so that the
 * deployment stops.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.log.LoggingConfigurator;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.util.Map;

public class LogConfigurationStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " LogConfigurationStage Start +++++++++++++++++");

        // This loader is resolved before the try, so a failure here is not wrapped in
        // DeploymentException.
        ClassLoader appClassLoader = EquinoxUtils.getBundleClassLoader(installArtifact.getBundle());

        try {
            Map<String, String> config;
            config = (Map<String, String>) installArtifact
                .getProperty("SYSTEM_PROPERTIES");

            LoggingConfigurator loggingConfigurator = new LoggingConfigurator();
            loggingConfigurator.configure(config, appClassLoader);
        } catch (Throwable e) {
            // Any Throwable is wrapped, Errors included, so every logging setup failure aborts
            // this stage.
            throw new DeploymentException("LogConfigurationStage got error,", e);
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " LogConfigurationStage End +++++++++++++++++");
    }
}
