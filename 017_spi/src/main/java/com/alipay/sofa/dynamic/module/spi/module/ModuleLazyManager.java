/*
 * Contract to mark lazy components ready and to ask whether they should be activated.
 */
package com.alipay.sofa.dynamic.module.spi.module;

public interface ModuleLazyManager {

    void setLazyComponentReady();

    boolean shouldActiveLazyComponent();
}
