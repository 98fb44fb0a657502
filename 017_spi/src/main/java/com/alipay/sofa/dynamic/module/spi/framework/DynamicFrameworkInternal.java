package com.alipay.sofa.dynamic.module.spi.framework;

import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

import java.util.Map;

/**
 * internal Dynamic Framework methods for core infrastructure
 *
 */
public interface DynamicFrameworkInternal extends DynamicFramework {

    /**
     * ModuleRuntimeManager
     *
     * @param moduleRuntimeManager
     * @return
     */
    boolean registerModuleRuntimeManager(ModuleRuntimeManager moduleRuntimeManager);

    /**
     * ModuleRuntimeManager
     *
     * @param moduleRuntimeManager
     * @return
     */
    boolean unregisterModuleRuntimeManager(ModuleRuntimeManager moduleRuntimeManager);

    /**
     * switch active moduleRuntimeManager
     *
     * @param oldManager
     * @param newManager
     * @return
     */
    boolean switchModuleVersion(ModuleRuntimeManager oldManager, ModuleRuntimeManager newManager);

    /**
     * get module runtime root area
     *
     * @return
     */
    String getModuleRootArea();


    /**
     * DynamicFramework start
     */
    void start(Map<String, String> configurations);

    /**
     * DynamicFramework stop
     */
    void stop();

}
