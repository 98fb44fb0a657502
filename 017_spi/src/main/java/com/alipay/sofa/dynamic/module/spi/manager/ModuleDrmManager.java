/*
 * Contract to start module management with a class loader, install named modules, and signal
 * startup and health-check readiness.
 */
package com.alipay.sofa.dynamic.module.spi.manager;

public interface ModuleDrmManager {

    void startDrmManager(String targetAppSpace, ClassLoader classLoader);

    void installModules(String drmModuleName, String drmModuleAttribute);

    void appStartupFinish();

    void ensureHealthCheckReady();
}
