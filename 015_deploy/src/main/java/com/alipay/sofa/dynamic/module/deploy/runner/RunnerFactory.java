/*
 * Picks the runner from the module type: APP gets AppModuleRunner and any other type gets
 * TaskModuleDeploy. Both constructors already build the class loader and bootstrapper, so those
 * failures surface from createDeployer.
 */
package com.alipay.sofa.dynamic.module.deploy.runner;

import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;

public class RunnerFactory {

    public static ModuleRunner createDeployer(ModuleRuntimeManager moduleRuntimeManager)
                                                                                        throws Exception {
        if (moduleRuntimeManager.getModuleType().equals(ModuleType.APP)) {
            return new AppModuleRunner(moduleRuntimeManager);
        } else {
            return new TaskModuleDeploy(moduleRuntimeManager);
        }
    }

}
