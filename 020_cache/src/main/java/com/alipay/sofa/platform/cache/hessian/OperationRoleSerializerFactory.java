/*
 * Plugs into Hessian's serializer lookup only for arrays whose component type is OperationRole or
 * a subtype of it. For any other class both methods return null, which tells Hessian this factory
 * does not handle it. The serializer is built from the array class itself, while the deserializer
 * receives only the component type.
 */
package com.alipay.sofa.platform.cache.hessian;

import com.alipay.common.lang.security.OperationRole;
import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;

public class OperationRoleSerializerFactory extends AbstractSerializerFactory {

    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        if (cl.isArray()
            && OperationRole.class.isAssignableFrom((cl.getComponentType())))
            return new OperationRoleSerializer(cl);
        else
            return null;
    }

    @Override
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        if (cl.isArray() 
                && OperationRole.class.isAssignableFrom(cl.getComponentType()))
            return new OperationRoleDeserializer(cl.getComponentType());
        else
            return null;
    }

}
