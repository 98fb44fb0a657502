/*
 * Contract holding a module's runner and lifecycle state; the module's class loader comes from
 * that runner.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.spi.module.impl.StandardModuleRunnerModel;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;

public interface ModuleRunnerModel {

    ModuleRunner getModuleRunner();

    void setModuleRunner(ModuleRunner moduleRunner);

    ClassLoader getModuleClassLoader();

    ModuleState getModuleState();

    void setModuleState(ModuleState moduleState);

    void clear();

    static class ModuleRunnerModelCreator {
        /**
         * Returns a new StandardModuleRunnerModel on each call, with no runner and state
         * UNREGISTERED.
         */
        public static ModuleRunnerModel createDeployModel() {
            return new StandardModuleRunnerModel();
        }
    }
}
