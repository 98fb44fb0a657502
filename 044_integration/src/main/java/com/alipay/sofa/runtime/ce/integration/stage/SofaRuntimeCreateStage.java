/*
 * Builds and registers a per-application SOFA runtime while an install artifact moves through the
 * deployment pipeline. process fails the deployment if the global framework is absent, then takes
 * a class loader from the artifact's bundle and a configuration from its SYSTEM_PROPERTIES
 * property. It gathers event listeners from OSGi services, the Guice injector and a built-in dump
 * listener, and passes them to a new runtime manager, which it registers with the framework. It
 * then stores the runtime context on the artifact and finally sends a RUNTIME_CREATED event. The
 * static framework holder, injector and plugin bundle context are read here and must already be
 * populated.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.CEPluginServiceUtils;
import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.client.impl.ClientFactoryImpl;
import com.alipay.sofa.runtime.component.impl.StandardSofaRuntimeManager;
import com.alipay.sofa.runtime.event.ComponentInfoDumpListener;
import com.alipay.sofa.runtime.impl.AppConfigurationImpl;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.service.client.ReferenceClientImpl;
import com.alipay.sofa.runtime.service.client.ServiceClientImpl;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SofaRuntimeCreateStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                 + " SofaRuntimeCreateStage Start +++++++++++++++++");
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName() + " " + this.getClass().getSimpleName()
                 + " +++++++++++++++++");

        String appName = installArtifact.getAppName();

        // The cast to the internal type is needed for registerSofaRuntimeManager below. A null
        // holder means the framework was never started, so deployment stops here with a clear
        // message instead of failing later.
        SofaFrameworkInternal sofaFramework = (SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework;
        if (sofaFramework == null) {
            throw new DeploymentException("Deploy " + appName
                                          + " failed. SOFA framework is not initialized.");
        }

        Bundle appBundle = installArtifact.getBundle();

        ClassLoader appClassLoader = EquinoxUtils.getBundleClassLoader(appBundle);

        // The map is cast without a check and comes from the artifact's properties, so an earlier
        // stage must have stored it under this key.
        Map<String, String> applicationSystemProperties = (Map<String, String>) installArtifact
            .getProperty("SYSTEM_PROPERTIES");

        AppConfiguration appConfiguration = new AppConfigurationImpl(applicationSystemProperties);

        ClientFactoryInternal clientFactory = new ClientFactoryImpl();

        // The listeners must be collected before the manager is built, because the constructor
        // takes them.
        List<SofaRuntimeEventListener> sofaRuntimeEventListeners = getSofaRuntimeEventListeners(appName);

        SofaRuntimeManager sofaRuntimeManager = new StandardSofaRuntimeManager(appName,
            appClassLoader, appConfiguration, clientFactory, sofaRuntimeEventListeners);

        // Registration happens before the clients are attached and before any event is sent, so
        // the manager is already known to the framework when listeners react.
        sofaFramework.registerSofaRuntimeManager(sofaRuntimeManager);

        ComponentManager componentManager = sofaRuntimeManager.getComponentManager();
        // The service and reference clients are both built on the same runtime context as the
        // manager they are registered with.
        componentManager.registerComponentClient(ServiceClient.class, new ServiceClientImpl(
            sofaRuntimeManager.getSofaRuntimeContext()));
        componentManager.registerComponentClient(ReferenceClient.class, new ReferenceClientImpl(
            sofaRuntimeManager.getSofaRuntimeContext()));

        // Later pipeline steps can fetch the runtime context from the artifact under this key.
        installArtifact.setProperty("SOFA-Runtime-Context",
            sofaRuntimeManager.getSofaRuntimeContext());

        // The application model is cast from the artifact's properties and passed on as-is, with
        // no null check.
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");

        // The event is sent last, so listeners receive a runtime that is already registered and
        // has both clients in place.
        sofaRuntimeManager.sendEvent(new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_CREATED,
            sofaRuntimeManager.getSofaRuntimeContext(), application));

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                 + " SofaRuntimeCreateStage End +++++++++++++++++");
    }

    /**
     * Listeners are combined in a fixed order: OSGi services first, then the Guice set, then a
     * fresh ComponentInfoDumpListener last. Because a list is used, a listener that appears in
     * more than one source is kept each time it appears.
     */
    @SuppressWarnings("unchecked")
    private List<SofaRuntimeEventListener> getSofaRuntimeEventListeners(String applicationName)
                                                                                    throws DeploymentException {
        List<SofaRuntimeEventListener> sofaRuntimeEventListeners = new ArrayList<SofaRuntimeEventListener>();
        // Get SofaRuntimeEventListener by OSGi Service
        sofaRuntimeEventListeners.addAll(getSofaRuntimeEventListenersByOsgi(applicationName));
        // Get SofaRuntimeEventListener by Guice Module
        sofaRuntimeEventListeners.addAll(getSofaRuntimeEventListenersByGuice());
        // Add SofaRuntimeEventListener by SOFA framework
        sofaRuntimeEventListeners.add(new ComponentInfoDumpListener());
        return sofaRuntimeEventListeners;
    }

    @SuppressWarnings("unchecked")
    private Collection<? extends SofaRuntimeEventListener> getSofaRuntimeEventListenersByGuice() {
        // The anonymous subclass keeps the generic type Set<SofaRuntimeEventListener> at runtime,
        // so the key matches a binding of that exact set type rather than a raw Set.
        TypeLiteral<Set<SofaRuntimeEventListener>> SofaRuntimeEventListenerTypeLiteral = new TypeLiteral<Set<SofaRuntimeEventListener>>() {
                                                                                       };
        Set<SofaRuntimeEventListener> sofaRuntimeEventListenerProvider = SofaFrameworkHolder.injector
            .getInstance(Key.get(SofaRuntimeEventListenerTypeLiteral));
        // The injector's set is returned directly, and addAll in the caller copies its elements.
        return sofaRuntimeEventListenerProvider;
    }

    private List<SofaRuntimeEventListener> getSofaRuntimeEventListenersByOsgi(String applicationName)
            throws DeploymentException {
        BundleContext sofaPluginContext = SofaActivator.sofaPluginBundleContext;
        // Without the plugin's bundle context no service lookup is possible, so deployment fails.
        if (sofaPluginContext == null) {
            throw new DeploymentException("SOFA plugin not started");
        }
        List<OsgiServiceHolder<SofaRuntimeEventListener>> sofaRuntimeEventListenerHolders = CEPluginServiceUtils.getServices(
                sofaPluginContext, SofaRuntimeEventListener.class, applicationName);
        List<SofaRuntimeEventListener> sofaRuntimeEventListeners = new ArrayList<SofaRuntimeEventListener>();
        // A null result is treated as no services, and holders whose service is null are skipped,
        // so the returned list is never null.
        if (sofaRuntimeEventListenerHolders != null) {
            for (OsgiServiceHolder<SofaRuntimeEventListener> sofaRuntimeEventListenerHolder : sofaRuntimeEventListenerHolders) {
                SofaRuntimeEventListener sofaRuntimeEventListener = sofaRuntimeEventListenerHolder.getService();
                if (sofaRuntimeEventListener != null) {
                    sofaRuntimeEventListeners.add(sofaRuntimeEventListener);
                }
            }
        }
        return sofaRuntimeEventListeners;
    }
}
