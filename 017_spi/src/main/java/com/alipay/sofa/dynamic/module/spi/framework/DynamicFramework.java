package com.alipay.sofa.dynamic.module.spi.framework;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeContext;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

import java.util.Map;
import java.util.Set;

/**
 * Dynamic Framework Interface
 *
 */
public interface DynamicFramework {

    /**
     * DynamicFrameworkConfiguration
     *
     * @return
     */
    DynamicFrameworkConfiguration getDynamicFrameworkConfiguration();

    /**
     * ModuleRuntimeContext
     *
     * @param runtimeKey
     * @return
     */
    ModuleRuntimeContext getModuleRuntimeContext(String runtimeKey, String version);

    /**
     * ModuleRuntimeManager
     *
     * @param runtimeKey
     * @param version
     * @return
     */
    ModuleRuntimeManager getModuleRuntimeManager(String runtimeKey, String version);

    /**
     * Get ModuleRuntimeManager which is active
     *
     * @param runtimeKey
     * @return
     */
    ModuleRuntimeManager getActiveModuleRuntimeManager(String runtimeKey);

    /**
     * Module type
     *
     * @param runtimeKey
     * @return
     */
    ModuleType getModuleType(String runtimeKey, String version);

    /**
     * get the specified module runtime state.
     *
     * @param runtimeKey
     * @return
     */
    ModuleState getModuleState(String runtimeKey, String version);

    /**
     * Get module state ready or not.
     *
     * @param runtimeKey
     * @return
     */
    boolean isModuleActive(String runtimeKey, String version);

    /**
     * Get All ModuleRuntimeKey
     *
     * @return
     */
    Set<String> getAllModuleName();

    /**
     * get all versions of the given module
     *
     * @param moduleName
     * @return
     */
    Set<String> getAllVersionByModuleName(String moduleName);

    /**
     * host app name
     *
     * @return
     */
    String getHostAppName();

    /**
     * host app configuration
     *
     * @return
     */
    Map<String, String> getHostAppConfiguration();

    /**
     * host app class loader
     *
     * @return
     */
    ClassLoader getHostAppClassloader();

}
