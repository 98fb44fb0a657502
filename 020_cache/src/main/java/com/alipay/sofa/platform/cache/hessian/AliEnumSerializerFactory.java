package com.alipay.sofa.platform.cache.hessian;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;

public class AliEnumSerializerFactory extends AbstractSerializerFactory {
    /**
     * Returns the serializer for a class.
     * 
     * @param cl the class of the object that needs to be serialized.
     * 
     * @return a serializer object for the serialization.
     */
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        if (com.alibaba.common.lang.enumeration.Enum.class.isAssignableFrom(cl))
            return new AliEnumSerializer(cl);
        else
            return null;
    }

    /**
     * Returns the deserializer for a class.
     * 
     * @param cl the class of the object that needs to be deserialized.
     * 
     * @return a deserializer object for the serialized objects.
     */
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        if (com.alibaba.common.lang.enumeration.Enum.class.isAssignableFrom(cl))
            return new AliEnumDeserializer(cl);
        else
            return null;
    }
}
