package com.alipay.sofa.dynamic.module.api.module;

/**
 * Kind of a dynamic module: a resident application module, or a one-shot task.
 */
public enum ModuleType {
    APP,
    TASK
}
