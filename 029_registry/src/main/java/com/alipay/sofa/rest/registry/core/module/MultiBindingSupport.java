package com.alipay.sofa.rest.registry.core.module;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.util.HashMap;
import java.util.Map;

/**
 * 在多个模块间共享同一类型的 Multibinder.
 */
public abstract class MultiBindingSupport extends AbstractModule {

    /**
     * Static and never cleared: holds the Multibinder most recently made for each type. Each call
     * makes one on the calling module's binder, and Guice merges those of one injector.
     */
    private static Map<Class<?>, Multibinder<?>> multibinderMap = new HashMap<Class<?>, Multibinder<?>>();

    protected synchronized <T> Multibinder<T> getCrossModulesMultiBinder(Class<T> clazz) {
        Multibinder<T> multibinder = Multibinder.newSetBinder(binder(), clazz);
        multibinderMap.put(clazz, multibinder);
        return multibinder;
    }

}
