/* Stand-in for the Kryo deep-clone helper: copies an object graph so that its classes are those
 * of another class loader, by Java serialization that resolves each class through that loader. */
package com.alibaba.deepclone.kryo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Kryo {

    private static final Kryo KRYO = new Kryo();

    public static Kryo getKryo() {
        return KRYO;
    }

    @SuppressWarnings("unchecked")
    public <T> T copy(T object, final ClassLoader loader) throws IOException,
                                                          ClassNotFoundException {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stub copies by Java serialization, so every object in the graph must be Serializable
        // or writeObject throws NotSerializableException.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        ObjectInputStream objectIn = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                                                                   ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return (T) objectIn.readObject();
        } finally {
            objectIn.close();
        }
    }
}
