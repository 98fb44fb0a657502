/*
 * Runs one deployed module's lifecycle through a bridge bootstrapper that lives inside the module.
 * The constructor builds a ModuleClassLoader over the module's class path. When the module has a
 * tenant config, it also tries to create a TenantContainer, then calls init. init loads
 * ModuleBootStrapper through that loader and resolves its startupModule and shutdownModule
 * methods, which startup and shutdown later invoke by reflection. With a container, init, startup
 * and shutdown all run inside container.run, and shutdown destroys the container afterwards.
 * Subclasses supply run, which sets the order of the lifecycle calls.
 */
package com.alipay.sofa.dynamic.module.deploy.runner;

import com.alibaba.tenant.TenantConfiguration;
import com.alibaba.tenant.TenantContainer;
import com.alibaba.tenant.TenantGlobals;
import com.alipay.sofa.dynamic.module.deploy.classloader.ModuleClassLoader;
import com.alipay.sofa.dynamic.module.log.DynamicLogger;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.module.ModuleTenantConfig;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;

import java.lang.reflect.Method;

public abstract class AbstractModuleRunner implements ModuleRunner {

    /**
     * Created by init as an instance of the class loaded through moduleClassLoader, not through
     * this class's loader, so it is held as Object and used only by reflection.
     */
    protected Object                 moduleBootStrapper;
    protected Method                 methodStartupModule;
    protected Method                 methodShutdownModule;
    protected ClassLoader            moduleClassLoader;
    protected ModuleRuntimeManager   moduleRuntimeManager;
    /**
     * Null when the module has no tenant config, tenant mode is off, or tenant setup failed. Every
     * lifecycle method branches on it.
     */
    protected Object                 container;

    /**
     * Falls under the bridge prefix in MODULE_CHECK_FIRST_LIST, so the module loader always
     * resolves it from the module's own class path.
     */
    private static final String     MODULE_BOOTSTRAPPER_CLASS = "com.alipay.sofa.dynamic.module.bridge.ModuleBootStrapper";
    private static final String     MODULE_STARTUP_METHOD     = "startupModule";
    private static final String     MODULE_SHUTDOWN_METHOD    = "shutdownModule";

    /**
     * The flag is true only when the property is exactly "true". A missing property or any other
     * value gives false, so the delegate is the final fallback. The delegate is the loader that
     * loaded this runner class.
     */
    public AbstractModuleRunner(ModuleRuntimeManager moduleRuntimeManager) throws Exception {
        this.moduleRuntimeManager = moduleRuntimeManager;

        //init moduleClassLoader
        moduleClassLoader = new ModuleClassLoader(moduleRuntimeManager.getModuleDescriptor()
            .getClassPath(), this.getClass().getClassLoader(),
            Boolean.TRUE
                .toString()
                .equals(
                    moduleRuntimeManager.getModuleConfig().getProperty(
                        "use_ace_classloader_as_delegate")));

        //init container
        ModuleTenantConfig moduleTenantConfig = moduleRuntimeManager.getModuleDescriptor()
            .getModuleTenantConfig();
        // Heap and CPU limits below are applied independently, each only if the JVM reports that
        // throttling as enabled.
        if (moduleTenantConfig != null) {
            try {
                if (TenantGlobals.isTenantEnabled()) {
                    // 配置Tenant环境
                    TenantConfiguration tenantConfiguration = new TenantConfiguration();
                    if (TenantGlobals.isHeapThrottlingEnabled()) {
                        tenantConfiguration = tenantConfiguration
                            .limitHeap(moduleTenantConfig.getHeapSize());
                        DynamicLogger.commandInfo(String.format(
                            ">>> HeapThrottling is enabled, set heapsize to: %sB(%sM)",
                            moduleTenantConfig.getHeapSize(),
                            moduleTenantConfig.getConfigHeapSize()));
                    }
                    if (TenantGlobals.isCpuThrottlingEnabled()) {
                        tenantConfiguration = tenantConfiguration.limitCpuCfs(ModuleTenantConfig.CPU_DEFAULT_PERIOD,
                            moduleTenantConfig.getCpuQuota());
                        DynamicLogger.commandInfo(String.format(
                            ">>> CpuThrottling is enabled, set CpuQuato/CpuPeriod to: %d/%d(%d%%)",
                            moduleTenantConfig.getCpuQuota(), ModuleTenantConfig.CPU_DEFAULT_PERIOD,
                            moduleTenantConfig.getConfigCpuPercentage()));
                    }
                    container = TenantContainer.create(tenantConfiguration);
                } else {

                    // Unless the property is exactly "false", a non-tenant JVM throws here. The
                    // catch below turns that into a warning, so in both branches construction
                    // continues with container null.
                    if (!Boolean.FALSE
                        .toString()
                        .equals(
                            moduleRuntimeManager.getModuleConfig().getProperty(
                                "module_enforce_on_tenant_env"))) {
                        throw new RuntimeException(
                            "Module must run on tenant env, please add -XX:+MultiTenant to enable");
                    }
                    DynamicLogger.commandInfo(String.format(
                        ">>> %s set to false, will not use tenant", "module_enforce_on_tenant_env"));
                }
            } catch (Throwable e) {
                // Any failure during tenant setup is only logged. create is the last step, so
                // container stays null and the module runs without a container.
                DynamicLogger
                    .commandWarn(
                        ">>> Config tenant env fail, will not use tenant(no influence on module install, maybe currently jdk is not ajdk)",
                        e);
            }

        }

        // Runs init in the same container that later runs startup and shutdown, so the
        // bootstrapper is built and driven inside it.
        if (container != null) {
            ((TenantContainer) container).run(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        } else {
            init();
        }
    }

    /**
     * Expects a public constructor taking ModuleRuntimeManager and public no-argument
     * startupModule and shutdownModule methods. A missing member or a constructor failure is
     * rethrown unchecked and aborts construction.
     */
    private void init() {
        try {
            Class classModuleBootStrapper = moduleClassLoader.loadClass(MODULE_BOOTSTRAPPER_CLASS);
            moduleBootStrapper = classModuleBootStrapper.getConstructor(ModuleRuntimeManager.class)
                .newInstance(moduleRuntimeManager);
            methodStartupModule = classModuleBootStrapper.getMethod(MODULE_STARTUP_METHOD);
            methodShutdownModule = classModuleBootStrapper.getMethod(MODULE_SHUTDOWN_METHOD);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startup() throws Exception {

        if (container != null) {
            ((TenantContainer) container).run(new Runnable() {
                @Override
                public void run() {
                    doStartup();
                }
            });
        } else {
            doStartup();
        }
    }

    /**
     * A failure inside startupModule arrives wrapped in InvocationTargetException, and that is
     * wrapped again in RuntimeException, so the module's own exception is two causes deep.
     */
    private void doStartup() {
        try {
            methodStartupModule.invoke(moduleBootStrapper);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void shutdown() throws Exception {

        // The finally clause destroys the container even when shutdownModule throws.
        if (container != null) {
            try {
                ((TenantContainer) container).run(new Runnable() {
                    @Override
                    public void run() {
                        doShutdown();
                    }
                });
            } finally {
                ((TenantContainer) container).destroy();
            }
        } else {
            doShutdown();
        }
    }

    private void doShutdown() {
        try {
            methodShutdownModule.invoke(moduleBootStrapper);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ClassLoader getModuleClassLoader() {
        return moduleClassLoader;
    }

    /**
     * The setters replace state that the constructor already filled. Whatever is set before
     * startup or shutdown is what those calls invoke.
     */
    public void setModuleBootStrapper(Object moduleBootStrapper) {
        this.moduleBootStrapper = moduleBootStrapper;
    }

    public void setMethodStartupModule(Method methodStartupModule) {
        this.methodStartupModule = methodStartupModule;
    }

    public void setMethodShutdownModule(Method methodShutdownModule) {
        this.methodShutdownModule = methodShutdownModule;
    }

    public void setModuleClassLoader(ClassLoader moduleClassLoader) {
        this.moduleClassLoader = moduleClassLoader;
    }

    public void setModuleRuntimeManager(ModuleRuntimeManager moduleRuntimeManager) {
        this.moduleRuntimeManager = moduleRuntimeManager;
    }

    public void setContainer(Object container) {
        this.container = container;
    }

    public Object getModuleBootStrapper() {
        return moduleBootStrapper;
    }

    public Method getMethodStartupModule() {
        return methodStartupModule;
    }

    public Method getMethodShutdownModule() {
        return methodShutdownModule;
    }

    public ModuleRuntimeManager getModuleRuntimeManager() {
        return moduleRuntimeManager;
    }

    public Object getContainer() {
        return container;
    }
}
