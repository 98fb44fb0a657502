/*
 * Works as a pipeline stage. It first fills the application model from the install artifact and
 * runtime manager, then queues the modules that carry Spring XML, offering load-first modules
 * before the rest. It then builds and refreshes one context per resolved module while the thread's
 * context class loader is switched to the application bundle's loader. Each module runs in its own
 * try block, so a failing module is recorded and logged while the others continue; module failures
 * never surface as a DeploymentException. Two runtime events bracket the module loop, one before
 * any module starts and one after all have been attempted.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.AppXmlBeanDefinitionReader;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.StandardZipApplicationContext;
import com.alipay.sofa.runtime.ce.integration.hook.NamespaceHandlerResolverHook;
import com.alipay.sofa.runtime.ce.integration.spring.PlaceholderConfigRegisterPostProcessor;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.alipay.sofa.runtime.spring.BeanLoadCostBeanFactory;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.runtime.spring.SpringContextImplementationImpl;
import com.alipay.sofa.runtime.spring.namespace.SofaNamespaceHandlerResolver;
import com.google.inject.Binding;
import com.google.inject.Key;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the Spring context of every module of the application, required modules first: the
 * module's XML files (META-INF/spring/*.xml of its jar) are read with the application's tag
 * handlers, the application's bean post-processors and bean factory post-processors are added,
 * and the context is refreshed under the application's class loader. Installed and failed
 * modules are recorded in the model; each installed context becomes a Spring component.
 */
public class SpringContextInstallStage implements PipelineStage {
    private final BundleContext bundleContext;

    public SpringContextInstallStage(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        String appName = installArtifact.getAppName();
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + appName
                                    + " SpringContextInstallStage Start +++++++++++++++++");
        // Read from the same "APPLICATION" property that ModuleLogOutputStage reads later.
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        SofaRuntimeManager sofaRuntimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(appName);
        SofaRuntimeContext sofaRuntimeContext = sofaRuntimeManager.getSofaRuntimeContext();
        ClassLoader appClassLoader = EquinoxUtils.getBundleClassLoader(installArtifact.getBundle());

        // These setters must run before addModule and installModule, which read the name, context,
        // properties and class loader back from the model.
        application.setAppName(appName);
        application.setSofaRuntimeContext(sofaRuntimeContext);
        application.setProperties((Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES"));
        application.setBeanClassLoader(appClassLoader);
        application.setBundleHost(installArtifact.getBundle());
        // Load-first modules are offered before the full list, so they are queued ahead of the
        // others.
        for (DeploymentDescriptor dd : application.getLoadFirst()) {
            addModule(application, dd);
        }
        for (DeploymentDescriptor dd : application.getAllDeployments()) {
            addModule(application, dd);
        }

        // The previous loader is saved so the finally block can restore it even if an event
        // listener throws. While the switch is in place, loads that go through the thread's
        // context loader resolve against the application bundle.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(appClassLoader);
        try {
            sofaRuntimeManager.sendEvent(new SofaRuntimeEvent(
                SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED, sofaRuntimeContext,
                application));
            // Iterates the model's resolved deployments, not the list built above; the model
            // decides which queued modules appear and in what order.
            for (DeploymentDescriptor dd : application.getResolvedBundleDeployments()) {
                installModule(application, dd, appClassLoader);
            }
            sofaRuntimeManager.sendEvent(new SofaRuntimeEvent(
                SofaRuntimeEvent.Type.RUNTIME_APPLICATION_MODULES_STARTED, sofaRuntimeContext,
                application));
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + appName
                                    + " SpringContextInstallStage End +++++++++++++++++");
    }

    /**
     * Only module deployments with at least one Spring resource are queued, so a module without
     * XML never gets a context.
     */
    private void addModule(ApplicationRuntimeModel application, DeploymentDescriptor dd) {
        if (application.isModuleDeployment(dd) && !dd.getSpringResources().isEmpty()) {
            application.addBundleDeployment(dd);
        }
    }

    private void installModule(ApplicationRuntimeModel application, DeploymentDescriptor dd,
                               ClassLoader appClassLoader) {
        String appName = application.getAppName();
        SofaRuntimeContext sofaRuntimeContext = application.getSofaRuntimeContext();
        // The deployFinish call in finally pairs with this start on every attempt, whether it
        // succeeds or fails.
        dd.startDeploy();
        try {
            // With a null parent, each module's factory stands alone and has no parent factory to
            // fall back on for bean lookups.
            BeanLoadCostBeanFactory beanFactory = new BeanLoadCostBeanFactory(null);
            beanFactory.setBeanClassLoader(appClassLoader);
            StandardZipApplicationContext context = new StandardZipApplicationContext(appName,
                application.getProperties(), dd, beanFactory);
            context.setClassLoader(appClassLoader);
            context.setDisplayName(appName + "/" + dd.getModuleName());

            // The reader writes definitions straight into the factory. The context acts as its
            // resource loader, so "bundle-jar:" names resolve through it. Validation is off and
            // namespace awareness on, so custom tags reach the combined resolver.
            AppXmlBeanDefinitionReader reader = new AppXmlBeanDefinitionReader(beanFactory);
            reader.setResourceLoader(context);
            reader.setBeanClassLoader(appClassLoader);
            reader.setNamespaceAware(true);
            reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
            reader.setNamespaceHandlerResolver(namespaceHandlerResolver(appName, appClassLoader));
            // Each key of the module's Spring resource map is loaded as one resource. A parse
            // error jumps to the catch block and fails the whole module.
            for (String name : dd.getSpringResources().keySet()) {
                reader.loadBeanDefinitions(context.getResource("bundle-jar:" + name));
            }

            // These processors are added by hand rather than as beans, so Spring would not call
            // setBeanFactory on them itself. AsyncProxyBeanPostProcessor needs that factory to
            // read bean definitions.
            for (BeanPostProcessor processor : application.getBeanPostProcessors(context,
                dd.getModuleName())) {
                if (processor instanceof BeanFactoryAware) {
                    ((BeanFactoryAware) processor).setBeanFactory(beanFactory);
                }
                beanFactory.addBeanPostProcessor(processor);
            }
            // Plug-in processors are registered first and the placeholder registrar last; all of
            // them run during refresh.
            for (SofaBeanFactoryPostProcessor processor : SofaFrameworkHolder.injector
                .getInstance(PluginServiceManager.class).getSofaBeanFactoryPostProcessorManager(appName)
                .getSofaBeanFactoryPostProcessors()) {
                context.addBeanFactoryPostProcessor(processor);
            }
            context.addBeanFactoryPostProcessor(new PlaceholderConfigRegisterPostProcessor(
                application));

            // The loader and context are set on the descriptor before refresh, so they are present
            // while beans are created and remain set even if refresh fails.
            dd.setClassLoader(appClassLoader);
            dd.setApplicationContext(context);
            context.refresh();
            // A module is marked installed and registered as a Spring component under its module
            // name only after refresh succeeds.
            application.addInstalled(dd);
            sofaRuntimeContext.getComponentManager().register(
                new SpringComponent(dd.getModuleName(), new SpringContextImplementationImpl(
                    dd.getModuleName(), context), sofaRuntimeContext));
        } catch (Throwable e) {
            // Throwable is caught so that any failure, including Errors thrown while loading
            // classes, stops only this module.
            application.addFailed(dd);
            sofaRuntimeContext.getDynamicLogger(DynamicLogName.APP_STARTUP_LOG).error(
                "Install module " + dd.getModuleName() + " of " + appName + " failed", e);
            SofaLogger.DEFAULT_LOG.error("Install module " + dd.getModuleName() + " of " + appName
                                         + " failed", e);
        } finally {
            dd.deployFinish();
        }
    }

    /**
     * The hooks' resolvers, then the handlers on the class path, then the application's own tag
     * parsers.
     */
    private NamespaceHandlerResolver namespaceHandlerResolver(String appName, ClassLoader appClassLoader) {
        // The order of this list decides precedence: the first resolver returning a handler wins.
        final List<NamespaceHandlerResolver> resolvers = new ArrayList<NamespaceHandlerResolver>();
        Binding<NamespaceHandlerResolverHook> binding = SofaFrameworkHolder.injector
            .getExistingBinding(Key.get(NamespaceHandlerResolverHook.class));
        // The hook is optional; getExistingBinding returns null when nothing is bound, and then
        // only the two built-in resolvers are used. Only the keys of the hook's map are taken.
        if (binding != null) {
            resolvers.addAll(binding.getProvider().get().getNamespaceHandlerResolvers(appName)
                .keySet());
        }
        resolvers.add(new DefaultNamespaceHandlerResolver(appClassLoader));
        resolvers.add(new SofaNamespaceHandlerResolver(appName));
        return new NamespaceHandlerResolver() {
            @Override
            public NamespaceHandler resolve(String namespaceUri) {
                for (NamespaceHandlerResolver resolver : resolvers) {
                    NamespaceHandler handler = resolver.resolve(namespaceUri);
                    if (handler != null) {
                        return handler;
                    }
                }
                // Null when no resolver knows the namespace.
                return null;
            }
        };
    }
}
