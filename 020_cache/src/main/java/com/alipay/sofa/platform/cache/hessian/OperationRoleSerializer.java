package com.alipay.sofa.platform.cache.hessian;

import com.caucho.hessian.io.ArraySerializer;

/**
 * Writes an OperationRole array as a typed Hessian list.
 */
public class OperationRoleSerializer extends ArraySerializer {

    public OperationRoleSerializer(Class cl) {
    }
}
