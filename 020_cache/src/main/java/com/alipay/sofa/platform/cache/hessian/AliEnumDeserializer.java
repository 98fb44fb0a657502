/*
 * Maps an enumeration name that Hessian has read back to the constant object that already exists,
 * so identity comparison still holds after a round trip. AbstractStringValueDeserializer reads the
 * "value" string and passes it to create.
 */
package com.alipay.sofa.platform.cache.hessian;

import com.caucho.hessian.io.AbstractStringValueDeserializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads an old-style enumeration constant back as the static constant of its class with that name.
 */
public class AliEnumDeserializer extends AbstractStringValueDeserializer {
    private Class cl;

    public AliEnumDeserializer(Class cl) {
        this.cl = cl;
    }

    public Class getType() {
        return cl;
    }

    /**
     * Scans public static fields whose type fits cl and returns the first one whose getName
     * matches. If none matches, it throws an IOException that names the constant and the class.
     */
    protected Object create(String name) throws IOException {
        for (Field field : cl.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && cl.isAssignableFrom(field.getType())) {
                try {
                    Object constant = field.get(null);
                    if (constant != null
                        && name.equals(((com.alibaba.common.lang.enumeration.Enum) constant)
                            .getName())) {
                        return constant;
                    }
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
        throw new IOException("no constant " + name + " in " + cl.getName());
    }
}
