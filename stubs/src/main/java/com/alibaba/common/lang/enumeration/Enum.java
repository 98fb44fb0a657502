/* Stand-in for the base class of old-style enumeration types (public static final constants of a
   subclass, each with a name), from a commons library that no registry serves. Only what callers
   use: the type and the constant's name. */
package com.alibaba.common.lang.enumeration;

import java.io.Serializable;

public abstract class Enum implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String      name;

    protected Enum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
