package com.alipay.sofa.cluster.core.module;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.util.HashMap;
import java.util.Map;

public abstract class MultiBindingSupport extends AbstractModule {

    private static Map<Class<?>, Multibinder<?>> multibinderMap = new HashMap<Class<?>, Multibinder<?>>();

    /**
     * Records the Multibinder per element type in a static map; Guice merges set binders of one
     * element type within an injector, so every module extending this class adds to the same set
     * binding. Synchronized so concurrent callers update the map safely.
     */
    @SuppressWarnings("unchecked")
    protected synchronized <T> Multibinder<T> getCrossModulesMultiBinder(Class<T> tClass) {
        Multibinder<T> multibinder = Multibinder.newSetBinder(binder(), tClass);
        multibinderMap.put(tClass, multibinder);

        return multibinder;
    }

}
