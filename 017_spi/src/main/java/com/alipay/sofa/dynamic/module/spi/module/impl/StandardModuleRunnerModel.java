/*
 * Plain holder pairing a module's runner with its lifecycle state; the class loader is read
 * through the runner rather than stored.
 */
package com.alipay.sofa.dynamic.module.spi.module.impl;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRunnerModel;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;

public class StandardModuleRunnerModel implements ModuleRunnerModel {

    // 持有该模块的runner
    private ModuleRunner moduleRunner;
    /**
     * Remains UNREGISTERED until a caller sets another state.
     */
    private ModuleState  moduleState = ModuleState.UNREGISTERED;

    @Override
    public ClassLoader getModuleClassLoader() {
        // Without a runner, for example after clear(), no class loader is available and null is
        // returned.
        if (moduleRunner != null) {
            return moduleRunner.getModuleClassLoader();
        }
        return null;
    }

    @Override
    public void clear() {
        // Drops only the runner; the state keeps its last value.
        moduleRunner = null;
    }

    @Override
    public void setModuleRunner(ModuleRunner moduleRunner) {
        this.moduleRunner = moduleRunner;
    }

    @Override
    public void setModuleState(ModuleState moduleState) {
        this.moduleState = moduleState;
    }

    @Override
    public ModuleRunner getModuleRunner() {
        return this.moduleRunner;
    }

    @Override
    public ModuleState getModuleState() {
        return moduleState;
    }
}
