/* Stand-in for the RPC core's Guice helper: the instance the RPC injector holds for a type. */
package com.alipay.sofa.rpc.common.utils;

import com.alipay.sofa.rpc.core.module.GuiceSingleton;

public class RpcGuiceClassCreator {

    public static Object getGuiceInjectClass(Class<?> type) {
        return GuiceSingleton.getGuice().getInstance(type);
    }
}
