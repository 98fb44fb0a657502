package com.alipay.sofa.rpc.remoting.ws.invoke;

import java.lang.reflect.Method;

/**
 * Finds, on the service object, the method that XFire resolved on the service interface.
 */
public class InvokeUtils {

    /**
     * The method with the same name and parameter types, looked up on the target's class so
     * that the call runs on the implementation even when the interface comes from another
     * class loader.
     */
    public static Method matchMethod(Method method, Object target) throws NoSuchMethodException {
        Class<?> targetClass = target.getClass();
        Class<?>[] paramTypes = method.getParameterTypes();
        for (Method candidate : targetClass.getMethods()) {
            if (!candidate.getName().equals(method.getName())) {
                continue;
            }
            Class<?>[] candidateTypes = candidate.getParameterTypes();
            if (candidateTypes.length != paramTypes.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < paramTypes.length; i++) {
                if (!candidateTypes[i].getName().equals(paramTypes[i].getName())) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(targetClass.getName() + "." + method.getName());
    }
}
