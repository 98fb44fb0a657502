/*
 * Runner for TASK modules: run starts the module and then shuts it down on the same thread.
 * shutdown is reached only if startup returns normally.
 */
package com.alipay.sofa.dynamic.module.deploy.runner;

import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

/**
 * 带结束标志的一次性任务Runner
 *
 */
public class TaskModuleDeploy extends AbstractModuleRunner {

    public TaskModuleDeploy(ModuleRuntimeManager moduleRuntimeManager) throws Exception {
        super(moduleRuntimeManager);
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.TASK;
    }

    @Override
    public void run() throws Exception {
        startup();
        shutdown();
    }

}
