/*
 * Keeps one installed module's descriptor, runner model and state, and builds and tears down the
 * module's own SOFA runtime. The same object serves as the module's runtime manager, runtime
 * context and configuration, so the three getters for those views all return this. start creates
 * the SOFA runtime from the module class loader and a string copy of the module config, and
 * registers it with the host framework when that framework supports registration. stop runs the
 * application shutdown callbacks, and shutdown shuts the runtime down, removes it from the host by
 * app name and clears the field. The component manager and SOFA runtime context exist only between
 * start and shutdown, and outside that window their getters return null.
 */
package com.alipay.sofa.dynamic.module.core;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFramework;
import com.alipay.sofa.dynamic.module.spi.module.ModuleConfiguration;
import com.alipay.sofa.dynamic.module.spi.module.ModuleDescriptor;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRunnerModel;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeContext;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.client.impl.ClientFactoryImpl;
import com.alipay.sofa.runtime.component.impl.StandardSofaRuntimeManager;
import com.alipay.sofa.runtime.impl.AppConfigurationImpl;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Host-side view of one installed module: its descriptor, runner model and state, and the SOFA
 * runtime it gets when it starts. The module's SOFA runtime is named by the module's mock name in
 * SOFA, and is known to the SOFA framework of the host while the module runs.
 */
public class StandardModuleRuntimeManager implements ModuleRuntimeManager, ModuleRuntimeContext,
                                         ModuleConfiguration {

    private final ModuleDescriptor      moduleDescriptor;

    private final DynamicFramework      dynamicFramework;

    /**
     * Each manager gets its own deploy-model instance, and module state and class loader are read
     * from it rather than kept as fields here.
     */
    private final ModuleRunnerModel     moduleRunnerModel = ModuleRunnerModel.ModuleRunnerModelCreator
                                                              .createDeployModel();

    /**
     * One client factory per module, created with the manager and handed to the SOFA runtime in
     * start, so getClientFactory returns the same object before and after start.
     */
    private final ClientFactoryInternal clientFactoryInternal = new ClientFactoryImpl();

    /**
     * Volatile so that a runtime set or cleared by start or shutdown on one thread is seen by
     * getters on another; it is null before start and after shutdown.
     */
    private volatile SofaRuntimeManager sofaRuntimeManager;

    public StandardModuleRuntimeManager(ModuleDescriptor moduleDescriptor,
                                        DynamicFramework dynamicFramework) {
        this.moduleDescriptor = moduleDescriptor;
        this.dynamicFramework = dynamicFramework;
    }

    @Override
    public ModuleDescriptor getModuleDescriptor() {
        return moduleDescriptor;
    }

    @Override
    public String getModuleName() {
        return moduleDescriptor.getModuleName();
    }

    @Override
    public String getModuleVersion() {
        return moduleDescriptor.getModuleVersion();
    }

    @Override
    public String getModuleUniqueName() {
        return moduleDescriptor.getModuleUniqueName();
    }

    @Override
    public ModuleType getModuleType() {
        return moduleDescriptor.getModuleType();
    }

    @Override
    public Properties getModuleConfig() {
        return moduleDescriptor.getModuleConfig();
    }

    @Override
    public ModuleRunnerModel getModuleRunnerModel() {
        return moduleRunnerModel;
    }

    /**
     * The state lives in the runner model, so both ways of reading and writing it agree.
     */
    @Override
    public ModuleState getModuleState() {
        return moduleRunnerModel.getModuleState();
    }

    @Override
    public void setModuleState(ModuleState moduleState) {
        moduleRunnerModel.setModuleState(moduleState);
    }

    @Override
    public ClassLoader getModuleClassLoader() {
        return moduleRunnerModel.getModuleClassLoader();
    }

    @Override
    public ModuleRuntimeContext getModuleRuntimeContext() {
        return this;
    }

    @Override
    public ModuleRuntimeManager getModuleRuntimeManager() {
        return this;
    }

    @Override
    public ModuleConfiguration getModuleConfiguration() {
        return this;
    }

    @Override
    public ClientFactory getClientFactory() {
        return clientFactoryInternal;
    }

    @Override
    public ComponentManager getComponentManager() {
        // Null-checked because the runtime exists only between start and shutdown.
        return sofaRuntimeManager == null ? null : sofaRuntimeManager.getComponentManager();
    }

    @Override
    public SofaRuntimeManager getSofaRuntimeManager() {
        return sofaRuntimeManager;
    }

    @Override
    public SofaRuntimeContext getSofaRuntimeContext() {
        return sofaRuntimeManager == null ? null : sofaRuntimeManager.getSofaRuntimeContext();
    }

    @Override
    public ClientFactoryInternal getClientFactoryInternal() {
        return clientFactoryInternal;
    }

    /**
     * Creates the module's SOFA runtime, on the module class loader and the module config.
     */
    @Override
    public void start() {
        // The runtime's app name is the module's mock name in SOFA, and shutdown later removes it
        // from the host by that same name. getConfig supplies a fresh string copy of the module
        // properties, and no event listeners are attached.
        sofaRuntimeManager = new StandardSofaRuntimeManager(
            moduleDescriptor.getModuleMockNameInSofa(), getModuleClassLoader(),
            new AppConfigurationImpl(getConfig()), clientFactoryInternal,
            Collections.<SofaRuntimeEventListener> emptyList());
        // Registration happens only when the host framework is the internal kind; with any other
        // framework, or none, the runtime is created but the host is not told of it.
        if (SofaFrameworkHolder.sofaFramework instanceof SofaFrameworkInternal) {
            ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework)
                .registerSofaRuntimeManager(sofaRuntimeManager);
        }
    }

    /**
     * Runs the module's application shutdown callbacks before its Spring context closes.
     */
    @Override
    public void stop() throws Exception {
        // A stop before start, or after shutdown, does nothing.
        if (sofaRuntimeManager != null) {
            sofaRuntimeManager.executeApplicationShutdownCallback();
        }
    }

    /**
     * Unregisters the module's components and forgets its SOFA runtime.
     */
    @Override
    public void shutdown() {
        if (sofaRuntimeManager != null) {
            sofaRuntimeManager.shutdown();
            if (SofaFrameworkHolder.sofaFramework != null) {
                // Removal goes by the runtime's app name, which start set to the module's mock
                // name in SOFA.
                SofaFrameworkHolder.sofaFramework.removeSofaRuntimeManager(sofaRuntimeManager
                    .getAppName());
            }
            // Clearing the field makes a second shutdown do nothing and makes the component
            // manager and runtime context getters return null again.
            sofaRuntimeManager = null;
        }
    }

    @Override
    public boolean isActive() {
        // Asks the framework, by name and version, rather than looking at the module state held
        // here.
        return dynamicFramework.isModuleActive(getModuleName(), getModuleVersion());
    }

    @Override
    public Map<String, String> getConfig() {
        Map<String, String> config = new HashMap<String, String>();
        // Only entries whose key and value are both strings are copied, defaults of the Properties
        // included; for example a config with a=1 and an Integer under b gives {a=1}. Each call
        // returns a new map, so changes to it do not reach the module config.
        for (String key : getModuleConfig().stringPropertyNames()) {
            config.put(key, getModuleConfig().getProperty(key));
        }
        return config;
    }

    @Override
    public String getPropertyValue(String key) {
        return getModuleConfig().getProperty(key);
    }

    @Override
    public String getPropertyValue(String key, String defaultValue) {
        // The default is returned only when the key is found neither in the config nor in its
        // defaults.
        return getModuleConfig().getProperty(key, defaultValue);
    }
}
