/*
 * Builds a binding converter factory from converters registered through Guice. Guice modules are
 * found with ServiceLoader under a given class loader and combined into one injector, which is
 * created on first use and then shared by every caller. The injector supplies the singleton
 * BindingConverterSet, and its list feeds the factory.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.converter;

import com.alipay.sofa.dynamic.module.bridge.spring.guice.AbstractDynamicBridgeGuiceModule;
import com.alipay.sofa.runtime.binding.impl.BindingConverterFactoryImpl;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;
import com.alipay.sofa.runtime.spi.spring.BindingConverterFactoryCreator;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

public class ModuleBindingConverterFactoryCreator implements BindingConverterFactoryCreator {
    /**
     * Shared by all instances and all app names; getGuice is synchronized so concurrent first
     * calls still create a single injector.
     */
    private static Injector injector;

    /**
     * The class loader only matters on the first call; later calls return the cached injector
     * whatever loader is passed.
     */
    public synchronized static Injector getGuice(ClassLoader classLoader) {
        if (injector == null) {
            injector = Guice.createInjector(findModules(classLoader));
        }
        return injector;
    }

    public static List<AbstractDynamicBridgeGuiceModule> findModules(ClassLoader classLoader) {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // ServiceLoader.load uses the context class loader
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            List<AbstractDynamicBridgeGuiceModule> modules = new ArrayList<AbstractDynamicBridgeGuiceModule>();
            for (AbstractDynamicBridgeGuiceModule abstractDynamicBridgeGuiceModule : java.util.ServiceLoader
                .load(AbstractDynamicBridgeGuiceModule.class)) {
                modules.add(abstractDynamicBridgeGuiceModule);
            }
            return modules;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            // Done in finally so the thread's loader is restored even when loading fails.
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * appName is not used; every app gets a factory over the same converter list.
     */
    public BindingConverterFactory createBindingConverter(String appName) {
        BindingConverterSet bindingConverterSet = getGuice(this.getClass().getClassLoader())
            .getInstance(BindingConverterSet.class);
        List<BindingConverter> converters = bindingConverterSet.getBindingConverters();
        return new BindingConverterFactoryImpl(converters);
    }
}
