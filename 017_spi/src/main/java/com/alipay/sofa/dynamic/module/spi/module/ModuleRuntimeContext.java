/*
 * Per-module view that gives access to its runtime manager, component manager, client factory and
 * configuration together.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.spi.component.ComponentManager;

public interface ModuleRuntimeContext {

    ModuleRuntimeManager getModuleRuntimeManager();

    ComponentManager getComponentManager();

    ClientFactory getClientFactory();

    ModuleConfiguration getModuleConfiguration();
}
