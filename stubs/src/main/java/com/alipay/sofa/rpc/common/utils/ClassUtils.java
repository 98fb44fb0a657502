/* Stand-in for the RPC core's class loading helper: the thread's class loader first, then this one. */
package com.alipay.sofa.rpc.common.utils;

import com.alipay.sofa.rpc.core.exception.SofaRpcRuntimeException;

public class ClassUtils {

    public static Class<?> forName(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : ClassUtils.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(className, true, ClassUtils.class.getClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new SofaRpcRuntimeException("Class not found: " + className, e2);
            }
        }
    }
}
