/*
 * Contract for one module's runtime: its descriptor data, runner model and state, class loader,
 * and the component and runtime objects behind it, plus the start, stop and shutdown lifecycle and
 * an activity check.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.util.Properties;

public interface ModuleRuntimeManager {

    ModuleDescriptor getModuleDescriptor();

    String getModuleName();

    String getModuleVersion();

    String getModuleUniqueName();

    ModuleType getModuleType();

    Properties getModuleConfig();

    ModuleRunnerModel getModuleRunnerModel();

    ModuleState getModuleState();

    void setModuleState(ModuleState moduleState);

    ClassLoader getModuleClassLoader();

    ModuleRuntimeContext getModuleRuntimeContext();

    ComponentManager getComponentManager();

    SofaRuntimeManager getSofaRuntimeManager();

    SofaRuntimeContext getSofaRuntimeContext();

    ClientFactoryInternal getClientFactoryInternal();

    void start();

    /**
     * Unlike start and shutdown, stop declares a checked Exception, so callers must handle or
     * rethrow it.
     */
    void stop() throws Exception;

    void shutdown();

    boolean isActive();
}
