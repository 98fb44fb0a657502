package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.caucho.hessian.io.SerializerFactory;

/**
 * Hessian serializer factory of reliable-call results that resolves classes through the given
 * class loader.
 */
public class ObjectSerializerFactory extends SerializerFactory {

    public ObjectSerializerFactory(ClassLoader classLoader) {
        super(classLoader);
    }
}
