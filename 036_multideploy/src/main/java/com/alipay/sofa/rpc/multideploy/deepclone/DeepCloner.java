package com.alipay.sofa.rpc.multideploy.deepclone;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Copies an object graph from one application to another in the same container: the copy is
 * made of the classes that the target application's class loader defines, written and read
 * again with Hessian.
 */
public class DeepCloner {

    public Object deepClone(Object object, ClassLoader targetClassLoader) throws IOException {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(bytes);
        SerializerFactory writeFactory = new SerializerFactory(object.getClass().getClassLoader());
        writeFactory.setAllowNonSerializable(true);
        output.setSerializerFactory(writeFactory);
        output.writeObject(object);
        output.close();

        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(bytes.toByteArray()));
        SerializerFactory readFactory = new SerializerFactory(targetClassLoader);
        readFactory.setAllowNonSerializable(true);
        input.setSerializerFactory(readFactory);
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(targetClassLoader);
            return input.readObject();
        } finally {
            Thread.currentThread().setContextClassLoader(old);
            input.close();
        }
    }
}
