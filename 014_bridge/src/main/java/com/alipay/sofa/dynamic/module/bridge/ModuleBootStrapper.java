/*
 * Drives one module through its lifecycle. Startup marks it LOADING, starts the runtime manager
 * and configures logging from the module's own files. It then builds the module's Spring context
 * while the thread's context class loader is switched to the module class loader. Shutdown moves
 * the state through UNLOADING, UNINSTALLING and UNINSTALLED, stopping the manager, closing the
 * Spring context and shutting the manager down, in that order. The context loader created at
 * startup is the state the two calls share.
 */
package com.alipay.sofa.dynamic.module.bridge;

import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.bridge.log.LogConfigurator;
import com.alipay.sofa.dynamic.module.bridge.spring.context.DynamicModuleContextLoader;
import com.alipay.sofa.dynamic.module.spi.module.ModuleDescriptor;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

/**
 * @Description 模块启动
 */
public class ModuleBootStrapper {

    private ModuleRuntimeManager moduleRuntimeManager;

    /**
     * Set by loadModuleSpringContext and reset to null by shutdownModule, so shutdown skips
     * clear() when startup never got as far as building the context.
     */
    private DynamicModuleContextLoader dynamicModuleContextLoader;

    /**
     * Guards the check-and-set of UNLOADING, so that of two concurrent shutdownModule calls on
     * this instance only one proceeds and the other throws.
     */
    private Object lock = new Object();

    public ModuleBootStrapper(ModuleRuntimeManager moduleRuntimeManager) {
        this.moduleRuntimeManager = moduleRuntimeManager;
    }

    /**
     * 启动
     */
    public void startupModule() throws Exception {

        this.moduleRuntimeManager.setModuleState(ModuleState.LOADING);

        // 配置日志
        this.moduleRuntimeManager.start();
        new LogConfigurator().configure(this.moduleRuntimeManager);

        // 1.获得当前线程原来的类加载器
        ClassLoader old = Thread.currentThread().getContextClassLoader();

        // 2.获得模块的新类加载器
        ClassLoader now = this.moduleRuntimeManager.getModuleClassLoader();

        // The swap covers only the Spring loading. The finally restores the caller's loader even
        // when loading throws, so this method does not leave the thread on the module loader.
        try {
            // 3.设置类加载器为新模块类加载器
            Thread.currentThread().setContextClassLoader(now);
            // 4.隔离spring context
            this.loadModuleSpringContext();
        } finally {
            // 恢复
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    // 新模块Spring上下文
    protected void loadModuleSpringContext() throws Exception {

        ModuleDescriptor moduleDescriptor = this.moduleRuntimeManager.getModuleDescriptor();
        // 创建模块加载器
        this.dynamicModuleContextLoader = new DynamicModuleContextLoader(moduleDescriptor,
                this.moduleRuntimeManager);
        // 隔离spring context
        this.dynamicModuleContextLoader.loadModuleSpringContext();
    }

    public void shutdownModule() throws Exception {

        ModuleState moduleState = this.moduleRuntimeManager.getModuleState();
        if (moduleState == ModuleState.UNLOADING || moduleState == ModuleState.UNINSTALLING) {
            throw new IllegalStateException("module is shutting down!!!");
        }
        // Recheck under the lock: the first check is only a cheap early exit, and two callers
        // could both pass it before either sets UNLOADING.
        synchronized (lock) {
            if (moduleRuntimeManager.getModuleState() == ModuleState.UNLOADING || moduleRuntimeManager.getModuleState() == ModuleState.UNINSTALLING) {
                throw new IllegalStateException("module is shutting down!!!");
            }
            moduleRuntimeManager.getModuleRunnerModel().setModuleState(ModuleState.UNLOADING);
        }
        this.moduleRuntimeManager.stop();
        if (dynamicModuleContextLoader != null) {
            this.dynamicModuleContextLoader.clear();
            this.dynamicModuleContextLoader = null;
        }
        this.moduleRuntimeManager.setModuleState(ModuleState.UNINSTALLING);
        this.moduleRuntimeManager.shutdown();
        this.moduleRuntimeManager.setModuleState(ModuleState.UNINSTALLED);
    }
}
