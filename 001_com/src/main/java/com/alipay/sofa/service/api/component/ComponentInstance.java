/*
 * Deprecated component view adding the instance object, component name, runtime context and start
 * level to ComponentContext.
 */
package com.alipay.sofa.service.api.component;

@Deprecated
public interface ComponentInstance extends ComponentContext, Extensible {

    Object getInstance();

    ComponentName getName();

    ComponentRuntimeContext getContext();

    int getStartLevel() throws Exception;

}
