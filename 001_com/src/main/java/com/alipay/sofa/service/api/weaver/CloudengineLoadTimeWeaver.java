/*
 * Adapts a bean class loader to Spring's LoadTimeWeaver contract by calling its
 * transformer-registration and throwaway-loader methods through reflection. setBeanClassLoader
 * must run first: it stores the loader and looks up both methods on the loader's own class,
 * failing fast with IllegalStateException if either is absent. addTransformer and
 * getThrowawayClassLoader then invoke the cached methods on the stored loader. getOrder reports
 * the lowest possible order value, so Spring sorts this weaver ahead of other Ordered beans.
 */
package com.alipay.sofa.service.api.weaver;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.core.Ordered;
import org.springframework.instrument.classloading.LoadTimeWeaver;
import org.springframework.instrument.classloading.SimpleThrowawayClassLoader;
import org.springframework.util.ReflectionUtils;

/**
 * Spring Load Time Instrument and throwaway ClassLoader wrapper for Cloudengine
 * 
 */
public class CloudengineLoadTimeWeaver implements LoadTimeWeaver, BeanClassLoaderAware, Ordered {
    private static final String ADD_TRANSFORMER_METHOD_NAME = "addClassFileTransformer";
    private static final String GET_THROWAWAY_CLASS_LOADER_METHOD_NAME = "createThrowAway";

    private ClassLoader                    classLoader;

    private Method                         addTransformerMethod;
    private Method                         getThrowawayClassLoaderMethod;

    public void addTransformer(ClassFileTransformer classFileTransformer) {
        ReflectionUtils.invokeMethod(this.addTransformerMethod, this.classLoader, classFileTransformer);
    }

    public ClassLoader getInstrumentableClassLoader() {
        return this.classLoader;
    }

    public ClassLoader getThrowawayClassLoader() {
        // The field stays null only before setBeanClassLoader has run, because that method throws
        // when the lookup fails.
        if (this.getThrowawayClassLoaderMethod != null) {
            return (ClassLoader) ReflectionUtils.invokeMethod(this.getThrowawayClassLoaderMethod, this.classLoader);
        }
        else {
            return new SimpleThrowawayClassLoader(this.classLoader);
        }
    }

    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        try {
            // getDeclaredMethod finds only methods declared on the loader's concrete class, not
            // inherited ones, so a loader subclass that merely inherits addClassFileTransformer
            // fails this lookup.
            this.addTransformerMethod = classLoader.getClass().getDeclaredMethod(
                ADD_TRANSFORMER_METHOD_NAME, ClassFileTransformer.class);
        }
        catch (Exception ex) {
            throw new IllegalStateException("ClassLoader ["
                                            + classLoader.getClass().getName()
                                            + "] does NOT provide an "
                                            + "'addClassFileTransformer(ClassFileTransformer)' method.");
        }
        try {
            this.getThrowawayClassLoaderMethod = classLoader.getClass().getDeclaredMethod(
                    GET_THROWAWAY_CLASS_LOADER_METHOD_NAME);
        } catch (Exception ex) {
            throw new IllegalStateException("ClassLoader ["
                    + classLoader.getClass().getName()
                    + "] does NOT provide an "
                    + "'createThrowAway()' method.");
        }
    }

    /**
     * 最高优先级
     */
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
