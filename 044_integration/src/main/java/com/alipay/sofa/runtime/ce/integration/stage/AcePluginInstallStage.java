/*
 * Finds plugin directories inside the unpacked ace artifact and passes them to the
 * AcePluginManager OSGi service, together with the bundle symbolic name and the app name. process
 * resolves the service, collects the directories with a recursive walk, and then installs them.
 * Any Throwable becomes a DeploymentException, so a failed plugin install stops the deployment.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.plugin.manager.api.AcePluginManager;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AcePluginInstallStage implements PipelineStage {

    /**
     * Name ending that marks a plugin. Only directories are checked against it, never plain files.
     */
    public static final String PLUGIN_SUFFIX = "ce-plugin";

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        try {
            SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                    + " AcePluginInstallStage Start +++++++++++++++++");

            String appName = installArtifact.getAppName();
            String symbolicName = installArtifact.getBundleManifest().getBundleSymbolicName()
                .getSymbolicName();
            // The manager is looked up as an OSGi service from the plugin bundle context on every
            // deployment.
            AcePluginManager pluginManager = (AcePluginManager) OsgiFrameworkUtils.getService(
                SofaActivator.sofaPluginBundleContext, AcePluginManager.class).getService();

            List<File> pluginFiles = getpluginFiles(installArtifact);

            SofaLogger.DEFAULT_LOG.info("start install plugins ...");
            pluginManager.installPlugins(pluginFiles, symbolicName, appName);

            SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                    + " AcePluginInstallStage End +++++++++++++++++");

        } catch (Throwable e) {
            throw new DeploymentException("install plugin error,", e);
        }
    }

    /**
     * Starts the walk at the artifact's root folder. An artifact without plugin directories yields
     * an empty list.
     */
    private List<File> getpluginFiles(InstallArtifact installArtifact) {
        List<File> pluginFiles = new ArrayList<File>();
        File aceFolder = installArtifact.getArtifactFS().getFile();
        doGetpluginFiles(aceFolder, pluginFiles);
        return pluginFiles;
    }

    /**
     * Depth-first walk. A directory whose name ends in ce-plugin is collected and not entered, any
     * other directory is searched recursively, and files are skipped. For example,
     * root/lib/x.ce-plugin is added, but directories nested inside it are never examined.
     */
    private void doGetpluginFiles(File file, List<File> pluginFiles) {
        for (File f : file.listFiles()) {
            if (!f.isFile()) {
                if (f.getName().endsWith(PLUGIN_SUFFIX)) {
                    SofaLogger.DEFAULT_LOG.info("found plugin: " + f.getAbsolutePath());
                    pluginFiles.add(f);
                } else {
                    doGetpluginFiles(f, pluginFiles);
                }
            }
        }
    }
}
