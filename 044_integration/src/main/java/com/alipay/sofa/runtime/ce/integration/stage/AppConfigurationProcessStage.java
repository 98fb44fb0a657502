/*
 * Lets the application rewrite its SYSTEM_PROPERTIES map through a chain of
 * AppConfigurationPostProcessor classes named in the property
 * sofa_runtime_app_configuration_processors. Each class is loaded through the class loader of the
 * application's installed bundle, so this stage must run after the bundle is installed. Processors
 * run in list order, each receiving the map returned by the one before. The final map replaces
 * SYSTEM_PROPERTIES on the artifact. When no processors are configured, the map is left untouched.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.api.processor.AppConfigurationPostProcessor;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppConfigurationProcessStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AppConfigurationProcessStage Start +++++++++++++++++");

        // Unchecked cast: an earlier stage must have stored SYSTEM_PROPERTIES as a
        // String-to-String map.
        Map<String, String> currentProperties = (Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES");
        String appConfProcessorClassNames = currentProperties
            .get("sofa_runtime_app_configuration_processors");
        // A missing, empty or whitespace-only value means there is nothing to run.
        if (appConfProcessorClassNames == null || appConfProcessorClassNames.trim().length() == 0) {
            if (SofaLogger.DEFAULT_LOG.isDebugEnabled()) {
                SofaLogger.DEFAULT_LOG.debug("sofa_runtime_app_configuration_processors not configured.");
            }
            SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                    + " AppConfigurationProcessStage End +++++++++++++++++");
        } else {
            // Names are split on commas and not trimmed, so the list must have no spaces around
            // its commas. Example: "p.One,p.Two" runs One on the current map, then Two on the map
            // One returned.
            String[] processorNamesArr = appConfProcessorClassNames.split(",");
            Map<String, String> newProperties = currentProperties;
            for (String processor : processorNamesArr) {
                newProperties = executeProcessor(installArtifact, newProperties, processor);
            }
            // The map is stored only after every processor has succeeded. A failure in any
            // processor throws before this line, so the artifact keeps its original map.
            installArtifact.setProperty("SYSTEM_PROPERTIES", newProperties);
            SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                    + " AppConfigurationProcessStage End +++++++++++++++++");

            return;
        }

    }

    /***
     * 
     * @param installArtifact
     * @param currentProperties
     * @param appConfProcessorClassName
     * @return new properties
     * @throws DeploymentException
     */
    private Map<String, String> executeProcessor(InstallArtifact installArtifact,
                                                 Map<String, String> currentProperties,
                                                 String appConfProcessorClassName)
                                                                                  throws DeploymentException {
        // Loads, instantiates and runs one processor, returning its map as the input for the next
        // processor. A missing class or a failed instantiation is logged and rethrown as
        // DeploymentException.
        if (SofaLogger.DEFAULT_LOG.isInfoEnabled()) {
            SofaLogger.DEFAULT_LOG
                .info("begin to execute AppConfigurationPostProcessor: " + appConfProcessorClassName);
        }
        ClassLoader appClassLoader = EquinoxUtils.getBundleClassLoader(installArtifact
            .getBundle());
        Class clazz;
        try {
            clazz = appClassLoader.loadClass(appConfProcessorClassName);
        } catch (ClassNotFoundException e) {
            String msg = "Application configuration post processor: " + appConfProcessorClassName
                    + " not found!";
            SofaLogger.DEFAULT_LOG.error(msg, e);
            throw new DeploymentException(msg, e);
        }
        AppConfigurationPostProcessor appConfPostProcessor = null;
        try {
            // newInstance needs an accessible no-argument constructor. Every failure here is
            // caught, including a ClassCastException when the class does not implement
            // AppConfigurationPostProcessor.
            appConfPostProcessor = (AppConfigurationPostProcessor) clazz.newInstance();
        } catch (Throwable e) {
            String msg = "create instance of process: " + appConfProcessorClassName + "failed!";
            SofaLogger.DEFAULT_LOG.error(msg, e);
            throw new DeploymentException(msg, e);
        }
        // The returned map is passed on as it is, so a processor may either change the given map
        // in place or return a new one.
        Map<String, String> ret = appConfPostProcessor
            .postProcessAppConfiguration(currentProperties);
        if (SofaLogger.DEFAULT_LOG.isDebugEnabled()) {
            SofaLogger.DEFAULT_LOG.debug("The new properties are: ");
            // Keys are sorted only so the debug dump lists them in a stable order.
            List<String> keys = new ArrayList(ret.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                SofaLogger.DEFAULT_LOG.debug(key + "=" + ret.get(key));
            }
        }

        if (SofaLogger.DEFAULT_LOG.isInfoEnabled()) {
            SofaLogger.DEFAULT_LOG.info("execute AppConfigurationPostProcessor: "
                                        + appConfProcessorClassName + " successfully!");
        }
        return ret;
    }
}
