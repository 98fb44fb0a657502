package com.alipay.sofa.dynamic.module.spi.uninstall;

import com.alipay.sofa.dynamic.module.spi.common.Order;

/**
 * ModuleUninstallProcessor after uninstall
 *
 */
public interface ModuleUninstallProcessor extends Order {
    /**
     * after uninstall distribute notify event
     *
     * @param module
     * @param eventBody
     */
    void uninstall(String module, Object eventBody);
}
