/*
 * Extends Hessian's factory so generic calls can move objects of classes the process may lack. On
 * read, any type name that passes isGeneric gets a GenericObjectDeserializer. That deserializer
 * collects the type name and field values whether the stream sends them as a typed map or as a
 * compact object definition. On write, GenericObject gets a serializer that emits it as a map
 * tagged with its type. Everything else goes to the base factory.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.hessian.generic.model.GenericObject;
import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;

/**
 * Hessian serializer factory of generic calls: objects of application classes are read as
 * GenericObjects (type name and fields) without their classes, and GenericObjects are written
 * as objects of their type.
 */
public class GenericHSFSerializerFactory extends SerializerFactory {

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        // Only the exact GenericObject class is intercepted; subclasses go to the base factory.
        if (cl == GenericObject.class) {
            return GenericObjectSerializer.INSTANCE;
        }
        return super.getSerializer(cl);
    }

    @Override
    public Deserializer getDeserializer(String type) throws HessianProtocolException {
        // Application types are read as generic objects even when their class is on the class
        // path, because this check runs before the base factory.
        if (isGeneric(type)) {
            return new GenericObjectDeserializer(type);
        }
        return super.getDeserializer(type);
    }

    @Override
    public Deserializer getObjectDeserializer(String type, Class cl)
                                                                   throws HessianProtocolException {
        // The object-definition path follows the same rule, and the class argument is ignored for
        // generic types.
        if (isGeneric(type)) {
            return new GenericObjectDeserializer(type);
        }
        return super.getObjectDeserializer(type, cl);
    }

    /**
     * For example "com.example.Order" is generic, while "java.util.HashMap", an array type such as
     * "[int", an empty or null name, and GenericObject's own name are not.
     */
    private boolean isGeneric(String type) {
        return type != null && type.length() > 0 && !type.startsWith("[")
               && !type.startsWith("java.") && !type.startsWith("javax.")
               && !type.equals(GenericObject.class.getName());
    }

    static class GenericObjectSerializer extends AbstractSerializer {
        static final GenericObjectSerializer INSTANCE = new GenericObjectSerializer();

        @Override
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
            // addRef returns true when the object was written before and a back-reference was
            // emitted instead, so shared and cyclic graphs write each object once.
            if (out.addRef(obj)) {
                return;
            }
            GenericObject genericObject = (GenericObject) obj;
            // Written as a map tagged with the original type name, so the receiving side sees the
            // real type rather than GenericObject.
            out.writeMapBegin(genericObject.getType());
            for (String name : genericObject.getFieldNames()) {
                out.writeString(name);
                out.writeObject(genericObject.getField(name));
            }
            out.writeMapEnd();
        }
    }

    static class GenericObjectDeserializer extends AbstractDeserializer {
        private final String type;

        GenericObjectDeserializer(String type) {
            this.type = type;
        }

        @Override
        public Object readMap(AbstractHessianInput in) throws IOException {
            GenericObject genericObject = new GenericObject(type);
            // The reference is registered before the fields are read, so a field pointing back to
            // this object resolves to it.
            in.addRef(genericObject);
            // Entries alternate name then value until the end marker; a name that is not a String
            // fails the cast.
            while (!in.isEnd()) {
                genericObject.putField((String) in.readObject(), in.readObject());
            }
            in.readMapEnd();
            return genericObject;
        }

        @Override
        public Object[] createFields(int len) {
            // Field slots hold the names themselves, so readObject below receives the field names
            // the stream declared.
            return new String[len];
        }

        @Override
        public Object createField(String name) {
            return name;
        }

        @Override
        public Object readObject(AbstractHessianInput in, Object[] fields) throws IOException {
            GenericObject genericObject = new GenericObject(type);
            in.addRef(genericObject);
            // Values arrive in declared order, one per field name.
            for (Object field : fields) {
                genericObject.putField((String) field, in.readObject());
            }
            return genericObject;
        }

        @Override
        public Object readObject(AbstractHessianInput in, String[] fieldNames) throws IOException {
            return readObject(in, (Object[]) fieldNames);
        }
    }
}
