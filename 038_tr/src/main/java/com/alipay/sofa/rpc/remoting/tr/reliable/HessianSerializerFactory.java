package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.caucho.hessian.io.SerializerFactory;

/**
 * Hessian serializer factory of reliable-call messages that resolves classes through the
 * class loader that sent or receives the message.
 */
public class HessianSerializerFactory extends SerializerFactory {

    public HessianSerializerFactory(ClassLoader classLoader) {
        super(classLoader);
    }
}
