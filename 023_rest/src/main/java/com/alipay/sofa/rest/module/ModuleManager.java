/*
 * Finds module implementations through java.util.ServiceLoader, using the requested type's own
 * class loader; providers are located and instantiated lazily as the result is iterated.
 */
package com.alipay.sofa.rest.module;

import java.util.ServiceLoader;

/**
 * Module manager.
 *
 */
public class ModuleManager {

    public Iterable<RestCoreModule> getCoreModules() {
        return getRequiredModules(RestCoreModule.class);
    }

    public <T> Iterable<T> getRequiredModules(Class<T> ModuleClass) {
        return ServiceLoader.load(ModuleClass, ModuleClass.getClassLoader());
    }
}
