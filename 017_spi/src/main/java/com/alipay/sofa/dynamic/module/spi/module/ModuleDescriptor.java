/*
 * Holds everything known about one module: its identity, where its archive comes from, its parsed
 * manifest and configuration, class path and Spring XML URLs, and tenant resource limits. The
 * constructor fixes the name, the version, the derived unique and mock names, and the bundled
 * flag; every other field stays null until its setter is called. The derived names are computed
 * once and are not refreshed by later setters.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.spi.DynamicFrameworkHolder;

import java.net.URL;
import java.util.Properties;

/**
 * 模块描述信息。
 *
 */

public class ModuleDescriptor {
    private ModuleLocation            moduleLocation;

    private String                    workingArea;

    private ModuleType                moduleType;

    private String                    moduleName;

    private String                    moduleVersion;

    private String                    moduleUniqueName;

    private boolean                   bundleInApp;

    private String                    moduleMockNameInSofa;

    private Properties                moduleMf;

    private Properties                moduleConfig;

    /**
     * Module class path URLs; the array is stored and returned as given, without copying.
     */
    private URL[]                     classPath;

    private URL[]                     springXmls;

    private ModuleTenantConfig        moduleTenantConfig;

    /**
     * Precondition: when bundledInApp is true, DynamicFrameworkHolder.dynamicFramework must
     * already be set, because its host app name is read here.
     */
    public ModuleDescriptor(String moduleName, String moduleVersion, boolean bundledInApp) {

        this.moduleName = moduleName;
        this.moduleVersion = moduleVersion;

        // Example: name "foo" and version "1.0" give "foo_1.0"; a null part is concatenated as the
        // text "null".
        this.moduleUniqueName = moduleName + ModuleConstants.MODULE_SPLIT + moduleVersion;

        this.bundleInApp = bundledInApp;

        // Bundled modules get the host app name as a prefix, so with host "app" the result is
        // "app_foo_1.0"; unbundled modules use "foo_1.0" unchanged.
        this.moduleMockNameInSofa = (bundledInApp ? DynamicFrameworkHolder.dynamicFramework
            .getHostAppName() + ModuleConstants.MODULE_SPLIT : "")
                                    + moduleUniqueName;
    }

    public ModuleLocation getModuleLocation() {
        return moduleLocation;
    }

    public String getWorkingArea() {
        return workingArea;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public String getModuleUniqueName() {
        return moduleUniqueName;
    }

    public boolean isBundleInApp() {
        return bundleInApp;
    }

    public String getModuleMockNameInSofa() {
        return moduleMockNameInSofa;
    }

    public Properties getModuleMf() {
        return moduleMf;
    }

    public Properties getModuleConfig() {
        return moduleConfig;
    }

    public URL[] getClassPath() {
        return classPath;
    }

    public URL[] getSpringXmls() {
        return springXmls;
    }

    public ModuleTenantConfig getModuleTenantConfig() {
        return moduleTenantConfig;
    }

    public void setModuleLocation(ModuleLocation moduleLocation) {
        this.moduleLocation = moduleLocation;
    }

    public void setWorkingArea(String workingArea) {
        this.workingArea = workingArea;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    /**
     * Changes only the name; moduleUniqueName and moduleMockNameInSofa keep the values built from
     * the old name.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * As with setModuleName, the derived unique and mock names are left unchanged.
     */
    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public void setModuleUniqueName(String moduleUniqueName) {
        this.moduleUniqueName = moduleUniqueName;
    }

    public void setBundleInApp(boolean bundleInApp) {
        this.bundleInApp = bundleInApp;
    }

    public void setModuleMockNameInSofa(String moduleMockNameInSofa) {
        this.moduleMockNameInSofa = moduleMockNameInSofa;
    }

    public void setModuleMf(Properties moduleMf) {
        this.moduleMf = moduleMf;
    }

    public void setModuleConfig(Properties moduleConfig) {
        this.moduleConfig = moduleConfig;
    }

    public void setClassPath(URL[] classPath) {
        this.classPath = classPath;
    }

    public void setSpringXmls(URL[] springXmls) {
        this.springXmls = springXmls;
    }

    public void setModuleTenantConfig(ModuleTenantConfig moduleTenantConfig) {
        this.moduleTenantConfig = moduleTenantConfig;
    }
}
