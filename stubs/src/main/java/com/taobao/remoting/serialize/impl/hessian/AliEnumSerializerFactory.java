/* Stand-in for the Hessian factory of the TB remoting client for the legacy enum type
 * com.alibaba.common.lang.enumeration.Enum. That type is not on this class path, so no class is
 * one of its subclasses and every type goes to the factories after this one. */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;

public class AliEnumSerializerFactory extends AbstractSerializerFactory {

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        return null;
    }

    @Override
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        return null;
    }
}
