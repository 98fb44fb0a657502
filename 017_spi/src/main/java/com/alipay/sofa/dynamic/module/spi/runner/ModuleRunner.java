package com.alipay.sofa.dynamic.module.spi.runner;

import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

/**
 * Runner for one module type, with startup, shutdown and command execution.
 */
public interface ModuleRunner {
    /**
     * get type from module runner
     *
     * @return ModuleType
     */
    ModuleType getModuleType();

    /**
     * Class loader this runner supplies for its module.
     */
    ClassLoader getModuleClassLoader();

    ModuleRuntimeManager getModuleRuntimeManager();

    /**
     * module startup
     *
     * @throws Exception
     */
    void startup() throws Exception;

    /**
     * module shutdown
     *
     * @throws Exception
     */
    void shutdown() throws Exception;

    /**
     * exec command from moduleRunner
     */
    void run() throws Exception;
}
