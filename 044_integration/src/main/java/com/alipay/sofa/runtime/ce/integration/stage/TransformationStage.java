/*
 * Builds the OSGi bundle manifest for an installed application and writes it back into the
 * artifact as META-INF/MANIFEST.MF. process reads the artifact's manifest, the APPLICATION runtime
 * model and the SOFA-PROFILE-ENV environment, then createNewBundleManifest runs three steps in
 * order. First it merges Import-Package, Require-Bundle and DynamicImport-Package from template
 * manifests with the app's own headers, minus its Deny-* headers. Then it sets custom headers,
 * including the comma-joined Modules-Classpath, and finally name headers taken from
 * SYSTEM_PROPERTIES. Templates come from the plugin bundle's class loader and from
 * ManifestFragmentService OSGi services registered for the app. Classpath jars are collected from
 * the artifact's work directory, filtered by module profile and by an optional Guice-bound hook,
 * and sorted.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.CEPluginServiceUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFS;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFSEntry;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.util.io.IOUtils;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.ce.integration.environment.SofaEnvironment;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.deployment.DeploymentBuilder;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.google.common.base.Strings;
import com.google.inject.Binding;
import com.google.inject.Key;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.wiring.BundleWiring;
import org.springframework.util.Assert;

/**
 * there are two jobs in this stage:
 * <ul>
 * 	<li>Create Bundle Manifest</li>
 *  <li>Write the manifest into the artifact.</li>
 * </ul>
 */
public class TransformationStage implements PipelineStage {

    /**
     * Suffix matched against SYSTEM_PROPERTIES keys in appendHtdocs; the value of a matching key
     * names a web templates directory.
     */
    public static final String     WEB_TEMPLATES              = "_templates";

    /**
     * Header name that writeCustomManifest sets to the app_name system property.
     */
    public static final String     BUNDLE_ACE_DEFINED_CLASSPATH = "Ace-Module";

    /* (non-Javadoc)
     * @see com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage#process(com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact)
     */
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " TransformationStage Start +++++++++++++++++");
        // This manifest object is changed in place by the steps below and then serialised, so
        // every header edit must happen before writeSyntheticContextBundle.
        BundleManifest bundleManifest = installArtifact.getBundleManifest();
        // APPLICATION and SOFA-PROFILE-ENV must already be set on the artifact; they are used only
        // to decide which module jars go on Modules-Classpath.
        ApplicationRuntimeModel applicationRuntimeModel = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        SofaEnvironment sofaEnvironment = (SofaEnvironment) installArtifact
            .getProperty("SOFA-PROFILE-ENV");

        try {
            createNewBundleManifest(bundleManifest, installArtifact, applicationRuntimeModel,
                sofaEnvironment);
        } catch (IOException e) {
            // Wraps IOException from template loading or path resolution, since process may only
            // throw DeploymentException.
            throw new DeploymentException("createApplicationModulesClasspath got a error", e);
        }

        // Runs only after all headers are set, writing the rebuilt manifest through the artifact's
        // META-INF/MANIFEST.MF entry.
        writeSyntheticContextBundle(bundleManifest, installArtifact.getArtifactFS());
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " TransformationStage End +++++++++++++++++");
    }

    protected void writeSyntheticContextBundle(BundleManifest syntheticContextBundleManifest,
                                               ArtifactFS artifactFS) throws DeploymentException {
        ArtifactFSEntry entry = artifactFS.getEntry("META-INF/MANIFEST.MF");
        // No charset is given, so the writer encodes with the platform default charset.
        final Writer manifestWriter = new OutputStreamWriter(entry.getOutputStream());
        try {
            syntheticContextBundleManifest.write(manifestWriter);
        } catch (IOException ioe) {
            throw new DeploymentException("Failed to write out synthetic context's manifest", ioe);
        } finally {
            // Closed in finally so the entry's stream is released whether or not the write
            // succeeded.
            IOUtils.closeQuietly(manifestWriter);
        }
    }

    /**
     * Generate the bundle manifest. At the same time, This method is the hook method.
     * 
     * @param bundleManifest
     * @param installArtifact 
     * @param applicationRuntimeModel 
     * @param sofaEnvironment 
     * @throws IOException
     * @throws DeploymentException
     */
    protected void createNewBundleManifest(BundleManifest bundleManifest,
                                           InstallArtifact installArtifact,
                                           ApplicationRuntimeModel applicationRuntimeModel,
                                           SofaEnvironment sofaEnvironment) throws IOException,
                                                                          DeploymentException {
        // SYSTEM_PROPERTIES must hold a String-to-String map; it supplies app_name for
        // writeCustomManifest.
        Map<String, String> properties = (Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES");
        // This template only feeds Eclipse-LazyStart in mergeCustomManifest;
        // getAllManifestTemplateFragment loads the same resource again as the first entry of its
        // list.
        Manifest templateManifest = getMainManifestTemplate();

        //Merge SOFA framework's Import-Package
        //Merge App's Import-Package
        //Merge App's Require-Bundle
        //merge App's Dynamic-Import-Package
        List<Manifest> allTemplateManifests = getAllManifestTemplateFragment(installArtifact.getAppName());
        // Reads the app's own import, require and deny headers and then replaces the three merged
        // headers, so the original business values are gone after this call.
        mergeImportManifest(bundleManifest, allTemplateManifests);

        //Setup custom manifest
        mergeCustomManifest(bundleManifest, installArtifact, templateManifest,
            applicationRuntimeModel, sofaEnvironment);

        // Last step: sets the app_name, Ace-Module and Module-Name headers.
        writeCustomManifest(bundleManifest, properties);
    }

    /**
     * @param bundleManifest
     * @param installArtifact
     * @param templateManifest
     * @param applicationRuntimeModel
     * @param sofaEnvironment
     * @throws IOException 
     * @throws DeploymentException 
     */
    protected void mergeCustomManifest(BundleManifest bundleManifest,
                                       InstallArtifact installArtifact, Manifest templateManifest,
                                       ApplicationRuntimeModel applicationRuntimeModel,
                                       SofaEnvironment sofaEnvironment) throws IOException,
                                                                       DeploymentException {
        // Copies Eclipse-LazyStart from the engine's main template; if the template lacks it, the
        // value is null.
        String lazy = templateManifest.getMainAttributes()
            .getValue("Eclipse-LazyStart");
        bundleManifest.setHeader("Eclipse-LazyStart", lazy);

        // Application-Location is the path of the artifact's work directory.
        bundleManifest.setHeader("Application-Location", getHome(installArtifact));

        StringBuilder sb = new StringBuilder();
        Object webApp = installArtifact.getProperty("IS_WEB_APP");
        // IS_WEB_APP is set by WebAppIdentifyStage; a missing value is read as false, so non-web
        // is the default.
        boolean isWebApp = webApp == null ? false : ((Boolean) webApp).booleanValue();

        // For web apps, template directories come ahead of the home path in Modules-Classpath.
        if (isWebApp) {
            bundleManifest.setHeader("Web-ContextPath", "/");
            appendHtdocs(sb, installArtifact);
        }

        // Each piece starts with a comma, so the value begins with ","; e.g. non-web home /w/app
        // with one jar /w/app/lib/a.jar gives ",/w/app,/w/app/lib/a.jar".
        appendHomePath(sb, installArtifact);
        // Append any jar files that this application depends on explicitly.
        appendJarsPath(sb, installArtifact, applicationRuntimeModel, sofaEnvironment);
        String ret = sb.toString();
        try {
            // Encodes with the default charset and decodes with the same one; the checked
            // UnsupportedEncodingException is declared by this String constructor.
            ret = new String(ret.getBytes(), Charset.defaultCharset().name());
        } catch (final UnsupportedEncodingException e) {
            throw new DeploymentException("Setting ModulesClasspath got an error.", e);
        }
        bundleManifest.setHeader("Modules-Classpath", ret);
    }

    /**
     * merge logic: 1. merge all the templatePackages 2. merge customPackages 3. remove denyPackages
     * @param templatePackagesList
     * @param customPackages
     * @param denyPackages
     */
    protected Set<String> mergeManifestPackages(List<String> templatePackagesList,
                                                String customPackages, String denyPackages) {
        Set<String> templateSet = new HashSet<String>();

        // Templates lacking the header contribute null, which transform2Set turns into an empty
        // set.
        for (String templatePackages : templatePackagesList) {
            templateSet.addAll(transform2Set(templatePackages));
        }
        Set<String> customSet = transform2Set(customPackages);
        Set<String> denySet = transform2Set(denyPackages);

        // Example: templates "a,b" and "c", custom "b,d", deny "c" give {a,b,d}.
        return mergeManifestPackages(templateSet, customSet, denySet);
    }

    protected Set<String> mergeManifestPackages(Set<String> templateSet, Set<String> customSet,
                                                Set<String> denySet) {
        // Custom entries join the template set; an entry present in both is kept once.
        for (String importPackages : customSet) {
            templateSet.add(importPackages);
        }

        // Deny matches only whole trimmed entries: denying "a" removes "a" but not "a;version=1".
        // The result is the same, mutated templateSet.
        for (String deny : denySet) {
            if (templateSet.contains(deny)) {
                templateSet.remove(deny);
            }
        }

        return templateSet;
    }

    /**
     * Splits a comma-separated header into trimmed entries; null or empty input gives an empty
     * set.
     */
    protected Set<String> transform2Set(String templatePackages) {
        Set<String> templateSet = new HashSet<String>();
        if (!Strings.isNullOrEmpty(templatePackages)) {
            // Splits only at commas followed by an even number of double quotes up to the end,
            // i.e. commas outside quoted values; e.g. a;version="[1,2)",b gives a;version="[1,2)"
            // and b.
            String[] packages = templatePackages.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String pack : packages) {
                if (!Strings.isNullOrEmpty(pack)) {
                    templateSet.add(pack.trim());
                }
            }
        }
        return templateSet;
    }

    /**
     * @param bundleManifest
     * @throws IOException 
     * @throws DeploymentException 
     */
    protected void writeCustomManifest(BundleManifest bundleManifest, Map<String, String> properties)
                                                                                                     throws IOException,
                                                                                                     DeploymentException {
        // All three headers come from app_name; e.g. app_name "demo" gives app_name=demo,
        // Ace-Module=demo, Module-Name=com.alipay.demo. A missing key gives null values.
        bundleManifest.setHeader("app_name",
            properties.get("app_name"));
        bundleManifest
            .setHeader(BUNDLE_ACE_DEFINED_CLASSPATH,
                properties.get("app_name"));
        bundleManifest.setHeader("Module-Name",
            "com.alipay." + properties.get("app_name"));
    }

    protected void setupBundleManifest(BundleManifest bundleManifest, String tag,
                                       Set<String> merged) {
        // Joins entries in the set's iteration order, which for a HashSet is unspecified.
        StringBuilder sb = new StringBuilder();

        for (String str : merged) {
            sb.append(str);
            sb.append(",");
        }
        // Drops the trailing comma; an empty set sets the header to null.
        bundleManifest.setHeader(tag, sb.length() == 0 ? null : sb.substring(0, sb.length() - 1));
    }

    /**
     * @param bundleManifest
     * @param templateManifests
     * @throws IOException 
     * @throws DeploymentException 
     */
    protected void mergeImportManifest(BundleManifest bundleManifest,
                                       List<Manifest> templateManifests) throws IOException,
                                                                        DeploymentException {
        // One entry per template manifest, null where that manifest has no Import-Package.
        List<String> templateImportPackages = getSpecifyHeaderListFromManifests(
            templateManifests, org.osgi.framework.Constants.IMPORT_PACKAGE);

        // The app's own Import-Package and Deny-Import-Package are read before the merged value
        // replaces Import-Package below.
        String businessImportPackage = (String) bundleManifest
            .getHeader(org.osgi.framework.Constants.IMPORT_PACKAGE);
        String denyImportPackage = (String) bundleManifest
            .getHeader("Deny-Import-Package");

        Set<String> mergedImportPackage = mergeManifestPackages(templateImportPackages,
            businessImportPackage, denyImportPackage);

        setupBundleManifest(bundleManifest, org.osgi.framework.Constants.IMPORT_PACKAGE,
            mergedImportPackage);

        // Require-Bundle goes through the same template-plus-custom-minus-deny steps, using
        // Deny-Require-Bundle.
        List<String> templateRequiredBundles = getSpecifyHeaderListFromManifests(
            templateManifests, org.osgi.framework.Constants.REQUIRE_BUNDLE);
        String businessRequiredBundles = (String) bundleManifest
            .getHeader(org.osgi.framework.Constants.REQUIRE_BUNDLE);
        String denyRequiredBundles = (String) bundleManifest
            .getHeader("Deny-Require-Bundle");

        Set<String> mergedRequiredBundles = mergeManifestPackages(templateRequiredBundles,
            businessRequiredBundles, denyRequiredBundles);
        setupBundleManifest(bundleManifest, org.osgi.framework.Constants.REQUIRE_BUNDLE,
            mergedRequiredBundles);

        // DynamicImport-Package goes through the same steps, using Deny-DynamicImport-Package.
        List<String> templateDynamicImportPackages = getSpecifyHeaderListFromManifests(
            templateManifests, org.osgi.framework.Constants.DYNAMICIMPORT_PACKAGE);
        String businessDynamicImportPackage = bundleManifest
            .getHeader(org.osgi.framework.Constants.DYNAMICIMPORT_PACKAGE);
        String denyDynamicImportPackage = bundleManifest
            .getHeader("Deny-DynamicImport-Package");

        Set<String> mergedDynamicImportPackage = mergeManifestPackages(
            templateDynamicImportPackages, businessDynamicImportPackage, denyDynamicImportPackage);

        setupBundleManifest(bundleManifest, org.osgi.framework.Constants.DYNAMICIMPORT_PACKAGE,
            mergedDynamicImportPackage);

    }

    protected void appendHomePath(StringBuilder sb, InstallArtifact installArtifact) {
        // Adds the work directory itself as one Modules-Classpath entry.
        sb.append(",").append(getHome(installArtifact));
    }

    /**
     * @param installArtifact
     * @return home path of the current application
     */
    private String getHome(InstallArtifact installArtifact) {
        // Root file of the artifact's file system; its path feeds Application-Location and
        // Modules-Classpath.
        return installArtifact.getArtifactFS().getFile().getPath();
    }

    protected void appendHtdocs(StringBuilder sb, InstallArtifact installArtifact)
                                                                                  throws DeploymentException {

        Map<String, String> properties = (Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES");
        String webTemplate = null;
        // If several keys end with _templates, the one the map's iteration visits last wins.
        for (String key : properties.keySet()) {
            if (key.endsWith(WEB_TEMPLATES)) {
                webTemplate = properties.get(key);
            }
        }

        // Without such a property nothing is appended.
        if (!Strings.isNullOrEmpty(webTemplate)) {
            File temp = new File(webTemplate);
            if (!temp.exists()) {
                throw new DeploymentException(
                    "*_templates property is not right. The directory that the property referred does not exist: "
                            + webTemplate);
            }
            if (!temp.isDirectory()) {
                throw new DeploymentException(
                    "*_templates property is not right. The file that the property referred is not a directory: "
                            + webTemplate);
            }

            // Adds every directory beside the template directory, itself included, skipping names
            // ending in .svn; e.g. /t/home_templates with a sibling /t/other adds both canonical
            // paths in listFiles order.
            File parent = temp.getParentFile();
            for (File path : parent.listFiles()) {
                if (!path.getName().endsWith(".svn") && path.isDirectory()) {
                    try {
                        sb.append(",").append(path.getCanonicalPath());

                    } catch (IOException e) {
                        // The IOException is not attached as the cause.
                        throw new DeploymentException("Getting " + path.getAbsolutePath()
                                                      + "'s canonical path got an error.");
                    }
                }
            }
        }
    }

    /**
     * Implementation notes: Appends all entries that look and smell like jar files which represent 3rd party dependencies.
     * 
     * @param sb
     * @param installArtifact
     * @param applicationRuntimeModel 
     * @param sofaEnvironment 
     * @throws IOException
     */
    protected void appendJarsPath(StringBuilder sb, InstallArtifact installArtifact,
                                  ApplicationRuntimeModel applicationRuntimeModel,
                                  SofaEnvironment sofaEnvironment) throws IOException {
        List<String> jarPaths = new ArrayList<String>();

        // Only the work directory's direct entries are sorted here; deeper levels are visited in
        // listFiles order.
        final File aceWorkDir = installArtifact.getArtifactFS().getFile();
        String[] fileNames = aceWorkDir.list();
        // make the order of module classpath deterministic
        Arrays.sort(fileNames);
        for (final String fnm : fileNames) {
            final File f = new File(aceWorkDir, fnm);
            // config, META-INF and OSGI-INF are skipped only at top level; the same names deeper
            // in the tree are not excluded.
            if (isExcluded(f)) {
                continue;
            }
            getAllJarFiles(jarPaths, f, applicationRuntimeModel, sofaEnvironment);
        }
        //If a filter hook is registered, let it filter the classpath
        ModuleClasspathFilterHook moduleClasspathFilterHook = getModuleClasspathFilterHook();
        Map<String, String> properties = (Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES");
        // With no hook bound the list passes through unchanged; the hook also gets the system
        // properties. The sort below orders both the hook's output and paths gathered from
        // unsorted nested directories.
        if (moduleClasspathFilterHook != null) {
            jarPaths = moduleClasspathFilterHook.filteClasspath(jarPaths, properties);
        }
        // make the order of module classpath deterministic
        Collections.sort(jarPaths);
        // Each path is appended in sorted order, with a leading comma.
        for (String path : jarPaths) {
            sb.append(",").append(path);
        }
    }

    private ModuleClasspathFilterHook getModuleClasspathFilterHook() {
        // getExistingBinding returns null instead of creating a just-in-time binding; a missing
        // binding or provider yields null, which means no filtering.
        final Key<ModuleClasspathFilterHook> key = Key
            .get(ModuleClasspathFilterHook.class);
        Binding<ModuleClasspathFilterHook> binding = SofaFrameworkHolder.injector
            .getExistingBinding(key);
        ModuleClasspathFilterHook result = null;
        if (binding != null && binding.getProvider() != null) {
            result = binding.getProvider().get();
        }
        return result;
    }

    protected boolean isExcluded(File f) {
        String nm = f.getName();
        // Compared on the bare file name only.
        return "config".equals(nm) || "META-INF".equals(nm) || "OSGI-INF".equals(nm);
    }

    /**
     * Adds to the specified array list the names of all jar files.
     * 
     * @param jarPaths
     *            array list to populate with jar file names
     * @param f
     *            file object to examine
     * @param applicationRuntimeModel 
     * @param sofaEnvironment 
     * @throws IOException 
     */
    protected void getAllJarFiles(List<String> jarPaths, File f,
                                  ApplicationRuntimeModel applicationRuntimeModel,
                                  SofaEnvironment sofaEnvironment) throws IOException {
        String nm = f.getName();

        // Any file or directory whose name ends in ce-plugin is skipped along with all its
        // contents.
        if (nm.endsWith("ce-plugin"))
            return;

        // Recurses through the whole tree; files not ending in .jar are ignored.
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                getAllJarFiles(jarPaths, child, applicationRuntimeModel, sofaEnvironment);
            }
        } else if (f.getName().endsWith(".jar")) {
            // Parses each jar into a deployment descriptor with the model's configuration to tell
            // plain library jars from SOFA module jars.
            DeploymentDescriptor dd = DeploymentBuilder.build(f, applicationRuntimeModel
                .getDeploymentDescriptorConfiguration());

            // Non-module jars are always kept; module jars are kept only when their profile is
            // active, otherwise they are logged and left out.
            if (!applicationRuntimeModel.isModuleDeployment(dd)) {
                jarPaths.add(f.getCanonicalPath());
            } else if (isSofaModuleActivated(dd, applicationRuntimeModel, sofaEnvironment)) {
                jarPaths.add(f.getCanonicalPath());
            } else {
                SofaLogger.DEFAULT_LOG
                    .info("Because of the Module-Profile set, ignore sofa module classpath:"
                          + f.getCanonicalPath() + " in TransformationStage ++++");
            }
        }
    }

    /**
     * If there implement Module-Profile in sofa module jar,only matched environment will module available.
     * If the sofa module jars does not implement Module-Profile,regard it as default. This means,only
     * running with default profile, this module will available.
     * @param sofaModuleDeploy
     * @param applicationRuntimeModel 
     * @param sofaEnvironment 
     */
    protected boolean isSofaModuleActivated(DeploymentDescriptor sofaModuleDeploy,
                                            ApplicationRuntimeModel applicationRuntimeModel,
                                            SofaEnvironment sofaEnvironment) {
        // A null descriptor counts as inactive.
        if (sofaModuleDeploy == null) {
            return false;
        }

        // Callers must pass a module deployment; Spring's Assert throws IllegalArgumentException
        // otherwise.
        Assert.isTrue(applicationRuntimeModel.isModuleDeployment(sofaModuleDeploy));

        Manifest jarManifest = sofaModuleDeploy.getManifest();
        // Jars without a Module-Profile header are treated as belonging to the "default" profile.
        String[] moduleActivedProfiles = new String[] { "default" };
        if (jarManifest != null && jarManifest.getMainAttributes() != null) {
            Attributes attributes = jarManifest.getMainAttributes();
            String moduleProfiles = attributes.getValue("Module-Profile");
            if (!Strings.isNullOrEmpty(moduleProfiles)) {
                // Split on commas without trimming, so "dev,test" gives ["dev","test"] while "dev,
                // test" keeps " test" with its leading space.
                moduleActivedProfiles = moduleProfiles.split(",");
            }
        }
        // The module is kept only when the environment accepts this profile list.
        if (!sofaEnvironment.acceptsProfiles(moduleActivedProfiles)) {
            return false;
        }
        return true;
    }

    /**
    * Get the specified header from the manifests
    * @param templateManifests
    * @param mainAttributeHeader
    *            header name, such as Import-Package
    */
    private List<String> getSpecifyHeaderListFromManifests(List<Manifest> templateManifests,
                                                           String mainAttributeHeader) {
        List<String> result = new ArrayList<String>();
        // Null input gives an empty list.
        if (templateManifests == null) {
            return result;
        }
        for (Manifest manifest : templateManifests) {
            // Adds null for manifests without the header; transform2Set turns those into empty
            // sets.
            result.add(manifest.getMainAttributes().getValue(mainAttributeHeader));
        }
        return result;
    }

    /**
     * Get all manifest template fragment
     */
    private List<Manifest> getAllManifestTemplateFragment(String appName) throws IOException {
        // Built in order: engine template, class-path fragments, then service fragments; the
        // set-based merge makes this order irrelevant to the merged headers.
        List<Manifest> result = new ArrayList<Manifest>();
        //Load engine's template manifest
        result.add(getMainManifestTemplate());

        //Load the manifest template fragments visible to the plugin's class loader
        BundleWiring bundleWiring = SofaActivator.sofaPluginBundleContext
            .getBundle().adapt(BundleWiring.class);
        ClassLoader bundleClassLoader = bundleWiring.getClassLoader();
        // getResources returns every matching resource visible to the loader, so several fragments
        // can contribute.
        Enumeration<URL> manifestTemplateFragmentUrls = bundleClassLoader.getResources("config/manifest.template.fragment");
        while (manifestTemplateFragmentUrls.hasMoreElements()) {
            URL fragmentUrl = manifestTemplateFragmentUrls.nextElement();
            InputStream fragmentStream = fragmentUrl.openStream();
            try {
                // Each stream is closed even if parsing fails.
                result.add(new Manifest(fragmentStream));
            } finally {
                fragmentStream.close();
            }
        }

        // Load other dynamic fragment 
        final List<OsgiServiceHolder<ManifestFragmentService>> manifestFragmentServiceHolders = CEPluginServiceUtils.getServices(
            SofaActivator.sofaPluginBundleContext, ManifestFragmentService.class, appName);
        // Services are looked up by app name; null services and null fragments are skipped.
        for (OsgiServiceHolder<ManifestFragmentService> manifestFragmentServiceOsgiServiceHolder : manifestFragmentServiceHolders) {
            ManifestFragmentService manifestFragmentService = manifestFragmentServiceOsgiServiceHolder
                .getService();
            if (manifestFragmentService != null) {
                final Manifest manifest = manifestFragmentService.getManifestFragment();
                if (manifest != null) {
                    result.add(manifest);
                }
            }
        }

        return result;
    }

    /**
     * Get engine's template manifest
     */
    private Manifest getMainManifestTemplate() throws IOException {
        // Uses the SOFA plugin bundle's class loader, so the template is read from that bundle's
        // resources, not the application's.
        BundleWiring bundleWiring = SofaActivator.sofaPluginBundleContext
            .getBundle().adapt(BundleWiring.class);
        ClassLoader bundleClassLoader = bundleWiring.getClassLoader();
        InputStream inputStream = bundleClassLoader.getResourceAsStream("config/manifest.template");
        try {
            return new Manifest(inputStream);
        } finally {
            // Guards close when the resource was not found.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
