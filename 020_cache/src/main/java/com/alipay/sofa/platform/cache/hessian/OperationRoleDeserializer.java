package com.alipay.sofa.platform.cache.hessian;

import com.caucho.hessian.io.ArrayDeserializer;

/**
 * Reads a Hessian list back into an array of the OperationRole type.
 */
public class OperationRoleDeserializer extends ArrayDeserializer {

    public OperationRoleDeserializer(Class componentType) {
        super(componentType);
    }
}
