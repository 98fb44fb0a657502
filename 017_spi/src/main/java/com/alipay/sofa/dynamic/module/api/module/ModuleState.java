package com.alipay.sofa.dynamic.module.api.module;

/**
 * Life cycle of a dynamic module, in the order a module goes through it.
 */
public enum ModuleState {
    UNREGISTERED,
    LOADING,
    ACTIVATED,
    UNLOADING,
    UNINSTALLING,
    UNINSTALLED
}
