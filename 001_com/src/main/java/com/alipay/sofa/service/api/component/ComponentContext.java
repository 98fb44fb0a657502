/*
 * Deprecated read-only view of a component's named properties, optionally with a default value,
 * plus its runtime context.
 */
package com.alipay.sofa.service.api.component;

@Deprecated
public interface ComponentContext {

    Property getProperty(String name);

    @SuppressWarnings("SameParameterValue")
    Object getPropertyValue(String name, Object defValue);

    Object getPropertyValue(String name);

    String[] getPropertyNames();

    ComponentRuntimeContext getRuntimeContext();

}
