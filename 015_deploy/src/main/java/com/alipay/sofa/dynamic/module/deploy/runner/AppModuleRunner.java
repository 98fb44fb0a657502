/*
 * Runner for APP modules: run only starts the module and returns, and shutdown is left to a
 * separate call on the runner.
 */
package com.alipay.sofa.dynamic.module.deploy.runner;

import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

/**
 * 常驻进程Runner
 *
 */
public class AppModuleRunner extends AbstractModuleRunner {

    public AppModuleRunner(ModuleRuntimeManager moduleRuntimeManager) throws Exception {
        super(moduleRuntimeManager);
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.APP;
    }

    @Override
    public void run() throws Exception {
        startup();
    }

}
