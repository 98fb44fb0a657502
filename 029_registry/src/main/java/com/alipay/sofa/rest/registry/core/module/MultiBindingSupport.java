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
     * Static and never cleared: the first Multibinder made for a type is returned to every later
     * module, including modules of later injectors.
     */
    private static Map<Class<?>, Multibinder<?>> multibinderMap = new HashMap<Class<?>, Multibinder<?>>();

    protected synchronized <T> Multibinder<T> getCrossModulesMultiBinder(Class<T> clazz) {
        Multibinder<T> multibinder = (Multibinder<T>) multibinderMap.get(clazz);
        if (multibinder == null) {
            multibinder = Multibinder.newSetBinder(binder(), clazz);
            multibinderMap.put(clazz, multibinder);
        }
        return multibinder;
    }

}
