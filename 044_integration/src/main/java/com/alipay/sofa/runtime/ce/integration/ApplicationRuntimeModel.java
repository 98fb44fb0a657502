/*
 * Collects the deployment descriptors of one application and the objects needed to start its
 * Spring contexts. addDeployment splits incoming descriptors into an ordinary list and a
 * weight-ordered load-first list. addBundleDeployment splits them into a map of spring-powered
 * descriptors keyed by module name and a registry for lazy resolution, and
 * getResolvedBundleDeployments later merges the two and caches the result. Outcomes go into
 * installed and failed lists, which are synchronized wrappers. Bean post processors for each
 * Spring context come from a base list built once on first request and then shared, topped up per
 * call with context- and module-specific processors.
 */
package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.ce.integration.spring.ApplicationWorkingAreaAwareProcessor;
import com.alipay.sofa.runtime.ce.integration.spring.BeanPostProcessorHook;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.Implementation;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptorConfiguration;
import com.alipay.sofa.runtime.spring.AppConfigurationBeanPostProcessor;
import com.alipay.sofa.runtime.spring.AppNameAwareBeanPostProcessor;
import com.alipay.sofa.runtime.spring.ApplicationShutdownCallbackProcessor;
import com.alipay.sofa.runtime.spring.ApplicationStartupCallbackProcessor;
import com.alipay.sofa.runtime.spring.AsyncProxyBeanPostProcessor;
import com.alipay.sofa.runtime.spring.ClientFactoryBeanPostProcessor;
import com.alipay.sofa.runtime.spring.HealthCheckCallbackBeanPostProcessor;
import com.alipay.sofa.runtime.spring.LazyActivateBeanPostProcessor;
import com.alipay.sofa.runtime.spring.ServiceAnnotationBeanPostProcessor;
import com.alipay.sofa.runtime.spring.SofaRuntimeContextAwareProcessor;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.runtime.spring.SpringContextImplementationImpl;
import com.google.common.base.Strings;
import com.google.inject.Binding;
import com.google.inject.Key;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.support.BundleContextAwareProcessor;

public class ApplicationRuntimeModel {

    private ClassLoader                             beanClassLoader;
    private URL                                     appLocation;
    private String                                  appName;
    private Map<String, String>                     properties;

    private BundleContext                           bundleContext;
    private Bundle                                  bundleHost;
    private SofaRuntimeContext                      sofaRuntimeContext;

    /**
     * Turns true as soon as addDeployment sees a web module; addDeployment never turns it back to
     * false.
     */
    private boolean                                 isWebApp              = false;

    // all deployments need to be quick resolved.
    private List<DeploymentDescriptor>              deploys               = new ArrayList<DeploymentDescriptor>();
    /**
     * Null until getResolvedBundleDeployments first runs; after that it caches the merged list, so
     * descriptors added to the registry or spring-powered map later are not reflected.
     */
    private List<DeploymentDescriptor>              resolvedBundle;

    // more early to install the top level deployment descriptors.
    private LinkedList<DeploymentDescriptor>        loadFirst             = new LinkedList<DeploymentDescriptor>();

    // all deployments need to be lazy resolved.
    private DeployRegistry                          deployRegistry        = new DeployRegistry();

    // deployments assembled by spring application context.
    private Map<String, DeploymentDescriptor>       springPowered         = new LinkedHashMap<String, DeploymentDescriptor>();

    // Deployments that have completed processing
    private List<DeploymentDescriptor>              installed             = Collections
                                                                              .synchronizedList(new ArrayList<DeploymentDescriptor>());

    // Deployments that have failed
    private List<DeploymentDescriptor>              failed                = Collections
                                                                              .synchronizedList(new ArrayList<DeploymentDescriptor>());

    /**
     * Shared base list built by initBeanPostProcessors on first request and reused for every
     * context; guarded by this object's lock through the synchronized getters.
     */
    private List<BeanPostProcessor>                 beanPostProcessors;

    private List<DeploymentDescriptor>              inactiveDeploys       = new ArrayList<DeploymentDescriptor>();

    /**
     * Null until set, in which case isModuleDeployment installs a DefaultModuleDeploymentValidator
     * on first use.
     */
    private ModuleDeploymentValidator               moduleDeploymentValidator;

    private DeploymentDescriptorConfiguration       deploymentDescriptorConfiguration;

    /**
     * Leaves appName and beanClassLoader null; getBeanPostProcessors passes the appName field to
     * AsyncProxyBeanPostProcessor, so set it before asking for module processors.
     */
    public ApplicationRuntimeModel(URL appLocation) {
        super();
        this.appLocation = appLocation;
    }

    public ApplicationRuntimeModel(String appName, URL appLocation, ClassLoader beanClassLoader) {
        super();
        this.appName = appName;
        this.appLocation = appLocation;
        this.beanClassLoader = beanClassLoader;
    }

    /**
     * Only marks the descriptor; it is not stored here, and addBundleDeployment later skips
     * descriptors marked this way unless they are also marked as lib.
     */
    public void addLibrary(DeploymentDescriptor dd) {
        dd.setLibrary(true);
    }

    /**
     * Marks the descriptor so that addBundleDeployment routes it to the spring-powered map rather
     * than to the registry.
     */
    public void addLib(DeploymentDescriptor dd) {
        dd.setLib(true);
    }

    public boolean isWebApp() {
        return isWebApp;
    }

    public void setWebApp(boolean isWebApp) {
        this.isWebApp = isWebApp;
    }

    public void setBeanClassLoader(ClassLoader beanClassLoader) {
        this.beanClassLoader = beanClassLoader;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Bundle getBundleHost() {
        return bundleHost;
    }

    public void setBundleHost(Bundle bundleHost) {
        this.bundleHost = bundleHost;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public SofaRuntimeContext getSofaRuntimeContext() {
        return sofaRuntimeContext;
    }

    public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    public ClassLoader getBeanClassLoader() {
        return beanClassLoader;
    }

    public URL getAppLocation() {
        return appLocation;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Sorts in place by DeploymentDescriptor's natural ordering and hands back the model's own
     * list, so changes made by the caller affect the model.
     */
    public List<DeploymentDescriptor> getAllInactiveDeployments() {
        Collections.sort(inactiveDeploys);
        return inactiveDeploys;
    }

    /**
     * Same in-place sort as the inactive list; load-first descriptors are not in this list because
     * addDeployment keeps them apart.
     */
    public List<DeploymentDescriptor> getAllDeployments() {
        Collections.sort(deploys);
        return deploys;
    }

    public void addInactiveDeployment(DeploymentDescriptor dd) {
        inactiveDeploys.add(dd);
    }

    /**
     * Routes each descriptor by its manifest: without a non-empty Load-First main attribute it
     * joins the ordinary list, otherwise the parsed number is stored as the Load-First-Weigh
     * attribute and the descriptor joins loadFirst. A missing manifest or attribute set counts as
     * no Load-First value.
     */
    public void addDeployment(DeploymentDescriptor dd) {
        if ((!isWebApp) && dd.isWebModule())
            this.isWebApp = true;
        String weaver = null;
        Manifest manifest = dd.getManifest();
        if (manifest != null) {
            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null)
                weaver = attributes.getValue("Load-First");
        }
        if (Strings.isNullOrEmpty(weaver)) {
            deploys.add(dd);
        } else {
            // For Load-First: 3 the weight is 3; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException, so the descriptor ends up in neither list.
            dd.setAttribute("Load-First-Weigh", Integer.parseInt(weaver));
            loadFirst.addLast(dd);
        }

    }

    /**
     * Sorts in place by ascending weight, so weights 5, 1, 3 in insertion order come back as 1, 3,
     * 5; Collections.sort is stable, so equal weights keep their insertion order.
     */
    public LinkedList<DeploymentDescriptor> getLoadFirst() {
        Collections.sort(loadFirst, new LoadFirstComparator());
        return loadFirst;
    }

    /**
     * Unboxes the weight attribute set by addDeployment, so every descriptor in loadFirst must
     * carry it; a missing one fails with NullPointerException.
     */
    private static class LoadFirstComparator implements Comparator<DeploymentDescriptor> {
        public int compare(DeploymentDescriptor o1, DeploymentDescriptor o2) {
            int o1weight = (Integer) o1.getAttribute("Load-First-Weigh");
            int o2weight = (Integer) o2.getAttribute("Load-First-Weigh");
            if (o1weight > o2weight)
                return 1;
            if (o1weight < o2weight)
                return -1;
            return 0;
        }
    }

    /**
     * Lib descriptors go straight into the spring-powered map under their module name, replacing
     * any earlier descriptor with the same name; library descriptors that are not lib are dropped;
     * all others go to the registry to be resolved later.
     */
    public void addBundleDeployment(DeploymentDescriptor dd) {
        if (dd.isLib())
            springPowered.put(dd.getModuleName(), dd);
        else if (!dd.isLibrary())
            deployRegistry.add(dd);
    }

    public DeploymentDescriptor getSpringPoweredDeployment(String name) {
        return springPowered.get(name);
    }

    /**
     * First call merges the spring-powered descriptors, in insertion order, with whatever the
     * registry resolves at that moment, appending the resolved ones after them, and caches the
     * merged list; every later call returns that same cached list.
     */
    public List<DeploymentDescriptor> getResolvedBundleDeployments() {
        if (resolvedBundle != null)
            return resolvedBundle;
        List<DeploymentDescriptor> list = new ArrayList<DeploymentDescriptor>();
        // The field briefly holds the registry's raw result before being replaced by the merged
        // list below.
        resolvedBundle = deployRegistry.getResolvedObjects();
        for (DeploymentDescriptor dd : springPowered.values()) {
            list.add(dd);
        }
        for (DeploymentDescriptor dd : resolvedBundle) {
            list.add(dd);
            // Registering resolved descriptors in the map lets getSpringPoweredDeployment find
            // them by module name afterwards.
            springPowered.put(dd.getModuleName(), dd);
        }
        resolvedBundle = list;
        return resolvedBundle;
    }

    public DeployRegistry getDeployRegistry() {
        return deployRegistry;
    }

    /**
     * Returns the live synchronized list; iterating it while others add still needs manual locking
     * on the list.
     */
    public List<DeploymentDescriptor> getInstalled() {
        return installed;
    }

    public void addInstalled(DeploymentDescriptor installed) {
        this.installed.add(installed);
    }

    public List<DeploymentDescriptor> getFailed() {
        return failed;
    }

    public void addFailed(DeploymentDescriptor failed) {
        this.failed.add(failed);
    }
    
    /**
     * get the bean post processors for the first spring component found.
     * 
     * @see #getBeanPostProcessors(ApplicationContext, String)
     */
    @Deprecated
    public synchronized List<BeanPostProcessor> getBeanPostProcessors() {
        // Takes the first component of the Spring component type whose implementation is a
        // SpringContextImplementationImpl and uses its application context; no module name is
        // passed, so no async proxy processor is added. Returns an empty list when no such
        // component exists.
        Collection<ComponentInfo> componentInfos = sofaRuntimeContext.getComponentManager()
            .getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE);
        for (ComponentInfo componentInfo : componentInfos) {
            if (componentInfo instanceof SpringComponent) {
                Implementation implementation = componentInfo.getImplementation();
                if (implementation instanceof SpringContextImplementationImpl) {
                    return getBeanPostProcessors(
                        (ApplicationContext) implementation.getTarget(), null);
                }
            }
        }

        return new ArrayList<BeanPostProcessor>();
    }
    
    /**
     * Returns a fresh list each call: the shared base processors, then a
     * ServiceAnnotationBeanPostProcessor bound to the given context, then, when moduleName is
     * non-null, an AsyncProxyBeanPostProcessor for appName and that module. Callers can change the
     * result without touching the shared base.
     */
    public synchronized List<BeanPostProcessor> getBeanPostProcessors(ApplicationContext applicationContext, String moduleName) {
        // Built once under this object's lock; sofaRuntimeContext, bundleContext and appLocation
        // must already be set, since initBeanPostProcessors reads them and calls getPath on
        // appLocation.
        if (beanPostProcessors == null) {
            beanPostProcessors = initBeanPostProcessors();
        }

        
        List<BeanPostProcessor> result = new ArrayList<BeanPostProcessor>();
        result.addAll(beanPostProcessors);
        result.add(new ServiceAnnotationBeanPostProcessor(sofaRuntimeContext, applicationContext));
        
        if (moduleName != null) {
            result.add(new AsyncProxyBeanPostProcessor(appName, moduleName));
        }

        return result;
    }

    
    public void setModuleDeploymentValidator(ModuleDeploymentValidator moduleDeploymentValidator) {
        this.moduleDeploymentValidator = moduleDeploymentValidator;
    }

    /**
     * The fallback validator is stored in the field, so it is created once and then used for every
     * later call.
     */
    public boolean isModuleDeployment(DeploymentDescriptor deploymentDescriptor) {
        if (moduleDeploymentValidator == null) {
            moduleDeploymentValidator = new DefaultModuleDeploymentValidator();
        }
        return moduleDeploymentValidator.isModuleDeployment(deploymentDescriptor);
    }

    
    /**
     * builds the shared list of bean post processors.
     */
    private List<BeanPostProcessor> initBeanPostProcessors() {
        // Built-in processors are added in a fixed order, with any hook processors appended after
        // them; the runtime manager is looked up by the runtime context's app name rather than the
        // appName field.
        List<BeanPostProcessor> beanPostProcessors = new ArrayList<BeanPostProcessor>();
        beanPostProcessors.add(new SofaRuntimeContextAwareProcessor(sofaRuntimeContext));
        beanPostProcessors.add(new AppConfigurationBeanPostProcessor(sofaRuntimeContext
            .getAppConfiguration()));
        beanPostProcessors.add(new AppNameAwareBeanPostProcessor(sofaRuntimeContext.getAppName()));
        beanPostProcessors.add(new HealthCheckCallbackBeanPostProcessor(sofaRuntimeContext
            .getAppName()));
        beanPostProcessors.add(new ClientFactoryBeanPostProcessor(sofaRuntimeContext
            .getClientFactory()));

        beanPostProcessors.add(new ApplicationStartupCallbackProcessor(SofaFrameworkHolder.sofaFramework.getSofaRuntimeManager(sofaRuntimeContext.getAppName())));
        // The working area is the path part of the application location URL.
        beanPostProcessors.add(new ApplicationWorkingAreaAwareProcessor(getAppLocation().getPath()));
        beanPostProcessors.add(new ApplicationShutdownCallbackProcessor(SofaFrameworkHolder.sofaFramework.getSofaRuntimeManager(sofaRuntimeContext.getAppName())));

        beanPostProcessors.add(new BundleContextAwareProcessor(getBundleContext()));
        beanPostProcessors.add(new LazyActivateBeanPostProcessor(SofaFrameworkHolder.sofaFramework.getSofaRuntimeManager(sofaRuntimeContext.getAppName())));

        // getExistingBinding returns null when the injector has no binding for the hook, which
        // makes the hook optional; with no hook the list holds only the built-in processors.
        Key<BeanPostProcessorHook> key = Key.get(BeanPostProcessorHook.class);
        Binding<BeanPostProcessorHook> binding = SofaFrameworkHolder.injector
                .getExistingBinding(key);

        if (binding != null && binding.getProvider() != null) {
            BeanPostProcessorHook hook = binding
                    .getProvider().get();

            // the hook gets the context and this model and contributes extra bean post processors.
            List<BeanPostProcessor> list = hook.getBeanPostProcessors(
                    sofaRuntimeContext, this);

            for (BeanPostProcessor beanPostProcessor : list) {
                beanPostProcessors.add(beanPostProcessor);
            }
        }

        return beanPostProcessors;
    }
    
    /**
     * Falls back to DeploymentDescriptorConfiguration.getDefault() on first read when none was
     * set, and keeps it for later reads.
     */
    public DeploymentDescriptorConfiguration getDeploymentDescriptorConfiguration() {
        if (this.deploymentDescriptorConfiguration == null) {
            this.deploymentDescriptorConfiguration = DeploymentDescriptorConfiguration.getDefault();
        }
        return deploymentDescriptorConfiguration;
    }

    public void setDeploymentDescriptorConfiguration(
            DeploymentDescriptorConfiguration deploymentDescriptorConfiguration) {
        this.deploymentDescriptorConfiguration = deploymentDescriptorConfiguration;
    }
}
