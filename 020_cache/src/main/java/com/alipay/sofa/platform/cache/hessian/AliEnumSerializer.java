/*
 * Writes an enumeration constant as a Hessian object whose single "value" field holds its name,
 * which AliEnumDeserializer turns back into the constant. addRef sends a back-reference for an
 * object that was already written.
 */
package com.alipay.sofa.platform.cache.hessian;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;

import java.io.IOException;

/**
 * Writes an old-style enumeration constant as its class with one "value" field holding its name,
 * the form AbstractStringValueDeserializer reads.
 */
public class AliEnumSerializer extends AbstractSerializer {
    private Class cl;

    public AliEnumSerializer(Class cl) {
        this.cl = cl;
    }

    public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
        if (obj == null) {
            out.writeNull();
            return;
        }
        if (out.addRef(obj)) {
            return;
        }
        String name = ((com.alibaba.common.lang.enumeration.Enum) obj).getName();
        int ref = out.writeObjectBegin(cl.getName());
        // Below -1 means the output writes objects as maps, so the field name and the value go as
        // a pair and the map is closed. -1 means a new class definition, which needs its single
        // field name before the instance starts again. A reference of 0 or more reuses a
        // definition, so only the value follows.
        if (ref < -1) {
            out.writeString("value");
            out.writeString(name);
            out.writeMapEnd();
        } else {
            if (ref == -1) {
                out.writeClassFieldLength(1);
                out.writeString("value");
                out.writeObjectBegin(cl.getName());
            }
            out.writeString(name);
        }
    }
}
