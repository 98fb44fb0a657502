package com.alipay.sofa.dynamic.module.spi.service;

import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;

import java.util.List;

/**
 * Module service management container
 */
public interface PluginServiceManager {

    /**
     * get all ModuleUninstallProcessors
     *
     * @return List<ModuleUninstallProcessor>
     */
    List<ModuleUninstallProcessor> getModuleUninstallProcessors();
}
