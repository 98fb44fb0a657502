/* Stand-in for the legacy enumeration base of the common-lang library: each constant is an
 * instance of a subclass with a name, and the constants of a class can be found by name. */
package com.alibaba.common.lang.enumeration;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Enum implements Serializable {

    private static final long                                 serialVersionUID = 1L;

    private static final Map<Class<?>, Map<String, Enum>>     CONSTANTS        = new ConcurrentHashMap<Class<?>, Map<String, Enum>>();

    private final String                                      name;

    protected Enum(String name) {
        this.name = name;
        Map<String, Enum> byName = CONSTANTS.get(getClass());
        if (byName == null) {
            byName = new ConcurrentHashMap<String, Enum>();
            CONSTANTS.put(getClass(), byName);
        }
        byName.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static Enum getEnumByName(Class<?> enumClass, String name) {
        try {
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        Map<String, Enum> byName = CONSTANTS.get(enumClass);
        return byName == null || name == null ? null : byName.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
