/*
 * Creates the ApplicationRuntimeModel for an application being installed and fills it with
 * deployment descriptors. The constructor builds one module deployment validator from the
 * framework configuration and the plugin bundle's class loader; process wraps doProcess and turns
 * any Throwable into a DeploymentException. doProcess attaches the validator and descriptor
 * configuration and stores the model under "APPLICATION". It then scans the artifact's work
 * directory recursively for jars and adds modules supplied by plugin resolve services. Jars
 * recognised as module deployments are split into active and inactive by the profiles accepted in
 * the SofaEnvironment stored under "SOFA-PROFILE-ENV".
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.CEPluginServiceUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.ModuleDeploymentValidator;
import com.alipay.sofa.runtime.ce.integration.ModuleDeploymentValidatorFactory;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.ce.integration.environment.SofaEnvironment;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.deployment.AcePluginModuleResolveService;
import com.alipay.sofa.runtime.spi.deployment.DeploymentBuilder;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptorConfiguration;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.wiring.BundleWiring;

public class ModelCreatingStage implements PipelineStage {

    /**
     * Built once in the constructor and shared by every application this stage instance processes.
     */
    protected ModuleDeploymentValidator moduleDeploymentValidator;

    public ModelCreatingStage() {
        // Requires SofaFrameworkHolder.sofaFramework and SofaActivator.sofaPluginBundleContext to
        // be set before the stage is constructed; either being null throws here.
        SofaFrameworkConfiguration sofaFrameworkConfiguration = SofaFrameworkHolder.sofaFramework.getSofaFrameworkConfiguration();

        BundleWiring bundleWiring = SofaActivator.sofaPluginBundleContext
            .getBundle().adapt(BundleWiring.class);
        ClassLoader bundleClassLoader = bundleWiring.getClassLoader();

        moduleDeploymentValidator = (new ModuleDeploymentValidatorFactory(
                sofaFrameworkConfiguration, bundleClassLoader)).getModuleDeploymentValidator();
    }

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " ModelCreatingStage Start +++++++++++++++++");

        // Catching Throwable turns runtime exceptions and errors alike into a DeploymentException
        // naming the app; the End line is logged only on success.
        try {
            doProcess(installArtifact);
        } catch (Throwable t) {
            throw new DeploymentException("Install application " + installArtifact.getAppName()
                                          + " got an error.", t);
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                        + " ModelCreatingStage End +++++++++++++++++");
    }

    public void doProcess(InstallArtifact installArtifact) throws DeploymentException, IOException {
        URL location = installArtifact.getArtifactFS().getFile().toURI().toURL();
        ApplicationRuntimeModel application = new ApplicationRuntimeModel(installArtifact.getAppName(), location, null);
        /**
         * We should set the module deployment validator.
         */
        application.setModuleDeploymentValidator(moduleDeploymentValidator);

        // Null when the framework has no configuration; both scanning passes read this same object
        // back from the model.
        DeploymentDescriptorConfiguration deploymentDescriptorConfiguration = buildDeploymentDescriptorConfiguration();
        application.setDeploymentDescriptorConfiguration(deploymentDescriptorConfiguration);

        // Stored under the key that MetricsReportStage reads; the jar scan and plugin resolution
        // then add to this same instance.
        installArtifact.setProperty("APPLICATION", application);
        getAllAceDeployments(installArtifact, application);
        resolveModulesFromPlugins(installArtifact, application);
    }

    private void getAllAceDeployments(InstallArtifact installArtifact, ApplicationRuntimeModel application) {
        File aceWorkDir = installArtifact.getArtifactFS().getFile();
        File[] files = aceWorkDir.listFiles();
        // Exclusion applies only to direct children of the work directory; a nested directory
        // named config is still scanned.
        for (File f : files) {
            if (isExcluded(f)) // We skip some special directories.
                continue;
            getAllJarFiles(installArtifact, application, f);
        }
    }

    public void resolveModulesFromPlugins(InstallArtifact installArtifact, ApplicationRuntimeModel application) {
        // Plugin services are looked up for this app name; each non-null service resolves
        // descriptors from the artifact's root file, and every result is added as an active
        // deployment with no profile filtering.
        List<OsgiServiceHolder<AcePluginModuleResolveService>> serviceHolders =
            CEPluginServiceUtils.getServices(SofaActivator.sofaPluginBundleContext, AcePluginModuleResolveService.class, installArtifact.getAppName());

        DeploymentDescriptorConfiguration deploymentDescriptorConfiguration = application.getDeploymentDescriptorConfiguration();
        for (OsgiServiceHolder<AcePluginModuleResolveService> serviceHolder : serviceHolders) {
            AcePluginModuleResolveService service = serviceHolder.getService();
            if (service == null) continue;
            List<DeploymentDescriptor> deploymentDescriptors =
                service.resolveModules(installArtifact.getArtifactFS().getFile(), deploymentDescriptorConfiguration);
            for (DeploymentDescriptor dd : deploymentDescriptors) {
                application.addDeployment(dd);
            }
        }
    }

    private boolean isExcluded(File f) {
        String nm = f.getName();
        return "config".equals(nm) || "META-INF".equals(nm) || "OSGI-INF".equals(nm);
    }

    /**
     * Recurses depth-first; any file or directory whose name ends in ce-plugin is skipped at every
     * depth, and files that are neither directories nor .jar files are ignored.
     */
    private void getAllJarFiles(InstallArtifact installArtifact, ApplicationRuntimeModel application, File f) {
        String nm = f.getName();
        if (nm.endsWith("ce-plugin")) {
            return;
        }
        DeploymentDescriptorConfiguration deploymentDescriptorConfiguration = application.getDeploymentDescriptorConfiguration();
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                getAllJarFiles(installArtifact, application, child);
            }
        } else if (f.getName().endsWith(".jar")) {
            DeploymentDescriptor dd =
                    DeploymentBuilder.build(f, deploymentDescriptorConfiguration);
            // The web MVC runtime jar is dropped entirely, added neither as active nor as
            // inactive.
            if ("com.alipay.sofa.web.mvc.runtime".equals(dd.getModuleName()))
                return;
            // Jars that are not module deployments are added directly, bypassing the profile
            // check.
            if (application.isModuleDeployment(dd)) {
                handleOneModuleDeployment(installArtifact, application, dd);
            } else {
                application.addDeployment(dd);
            }
        }
    }

    /**
     * Assumes a SofaEnvironment was stored under SOFA-PROFILE-ENV; accepted modules become active
     * deployments, and the rest go to the inactive list that MetricsReportStage reports.
     */
    protected void handleOneModuleDeployment(InstallArtifact installArtifact, ApplicationRuntimeModel application, DeploymentDescriptor dd) {
        // If the dd contains profile information then filter the DD.
        SofaEnvironment sofaEnvironment = (SofaEnvironment) installArtifact.getProperty("SOFA-PROFILE-ENV");
        if (sofaEnvironment.acceptsProfiles(getModuleActivedProfiles(dd))) {
            application.addDeployment(dd);
        } else {
            application.addInactiveDeployment(dd);
        }
    }

    /**
     * Returns {"default"} when the descriptor has no manifest, no main attributes or an empty
     * Module-Profile header. Otherwise it splits on commas without trimming, so "dev,test" gives
     * dev and test, while "dev, test" keeps the leading space in " test".
     */
    protected String[] getModuleActivedProfiles(DeploymentDescriptor deploymentDescriptor) {
        String[] moduleActivedProfiles = new String[]{"default"};
        Manifest manifest = deploymentDescriptor.getManifest();
        if (null != manifest) {
            Attributes attributes = manifest.getMainAttributes();
            if (null != attributes) {
                String profiles = attributes.getValue("Module-Profile");
                if (Strings.isNullOrEmpty(profiles)) {
                    return moduleActivedProfiles;
                }
                moduleActivedProfiles = profiles.split(",");
            }
        }
        return moduleActivedProfiles;
    }

    /**
     * Returns null when the framework has no configuration. Otherwise each of the three config
     * keys is parsed by defaultIfEmpty, falling back to Module-Name, Require-Module and
     * Web-Module-Name.
     */
    protected DeploymentDescriptorConfiguration buildDeploymentDescriptorConfiguration() {
        SofaFrameworkConfiguration sofaFrameworkConfiguration = SofaFrameworkHolder.sofaFramework.getSofaFrameworkConfiguration();
        if (sofaFrameworkConfiguration == null) {
            return null;
        }
        String moduleNameIdentityString = sofaFrameworkConfiguration.getConfig("moduleNameIdentity");
        String requireModuleIdentityString = sofaFrameworkConfiguration.getConfig("requireModuleIdentity");
        String webModuleNameIdentityString = sofaFrameworkConfiguration.getConfig("webModuleNameIdentityString");

        List<String> moduleNameIdentities = defaultIfEmpty(moduleNameIdentityString, "Module-Name");
        List<String> requireModuleIdentities = defaultIfEmpty(requireModuleIdentityString, "Require-Module");
        List<String> webModuleNameIdentities = defaultIfEmpty(webModuleNameIdentityString, "Web-Module-Name");

        return new DeploymentDescriptorConfiguration(moduleNameIdentities, requireModuleIdentities, webModuleNameIdentities);
    }

    /**
     * Splits a comma list, trims each item and drops empty ones, always returning at least one
     * element: " A , ,B" gives [A, B], while null, "" or " , " gives [defaultStr].
     */
    public List<String> defaultIfEmpty(String str, String defaultStr) {
        List<String> result = new ArrayList<String>();

        if (str == null || str.length() == 0) {
            result.add(defaultStr);
            return result;
        }
        String[] strs = str.split(",");
        // String.split drops trailing empty strings, so input such as "," yields a zero-length
        // array.
        if (strs.length == 0) {
            result.add(defaultStr);
            return result;
        }
        for (String s : strs) {
            s = s.trim();
            if (s.length() > 0)
                result.add(s);
        }
        // Catches inputs like " , " whose items are all blank after trimming.
        if (result.size() == 0) {
            result.add(defaultStr);
        }
        return result;
    }
}
