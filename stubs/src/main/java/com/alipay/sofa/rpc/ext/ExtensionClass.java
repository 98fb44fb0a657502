/* Stand-in for the RPC core's loaded extension: name, order and class, and how to make an instance. */
package com.alipay.sofa.rpc.ext;

import java.lang.reflect.Constructor;

public class ExtensionClass<T> {

    private final Class<? extends T> clazz;

    private final String             alias;

    private final int                order;

    private final boolean            override;

    private volatile T               instance;

    public ExtensionClass(Class<? extends T> clazz, String alias, int order, boolean override) {
        this.clazz = clazz;
        this.alias = alias;
        this.order = order;
        this.override = override;
    }

    public Class<? extends T> getClazz() {
        return clazz;
    }

    public String getAlias() {
        return alias;
    }

    public int getOrder() {
        return order;
    }

    public boolean isOverride() {
        return override;
    }

    /** a new instance through the no-argument constructor, even a protected one */
    public T getExtInstance() {
        // This stub always builds a new instance here, while the open SOFARPC ExtensionClass
        // returns its one cached instance when the extension point is marked singleton.
        return getExtInstance(new Class[0], new Object[0]);
    }

    public T getExtInstance(Class<?>[] argTypes, Object[] args) {
        try {
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor(argTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Create extension " + alias + " failed", cause);
        } catch (Exception e) {
            throw new IllegalStateException("Create extension " + alias + " (" + clazz.getName() + ") failed", e);
        }
    }

    /** the one shared instance of a singleton extension */
    public T getSingletonInstance() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = getExtInstance();
                }
            }
        }
        return instance;
    }
}
