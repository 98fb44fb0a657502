/* Stand-in for the traffic data-collection agent of RPC calls. No collection agent runs on this
 * machine: nothing is recorded or replayed, and each invoke runs the wrapped call with its
 * arguments unchanged. */
package com.alipay.ambush.api;

import com.alipay.ambush.chain.api.CodeWrapper;

import java.lang.reflect.Method;

public class AmbushRPCUtil {

    public static void processDataCollect(Method method, Object[] args, String invokeType,
                                          Object result, boolean isRequest, boolean isServer) {
    }

    public static Object invokeClient(String appName, CodeWrapper codeWrapper, Method method,
                                      Object[] args, String invokeType, String uniqueId)
                                                                                        throws Exception {
        return codeWrapper.call();
    }

    public static Object invokeServer(CodeWrapper codeWrapper, Method method, Object[] args,
                                      String invokeType, String uniqueId) throws Exception {
        return codeWrapper.call();
    }

    public static Object dataCollectAndInvoke(CodeWrapper codeWrapper, Method method,
                                              Object[] args, String invokeType, boolean isServer,
                                              String uniqueId) throws Exception {
        return codeWrapper.call();
    }

    public static Object invokeRpc2Jvm(CodeWrapper codeWrapper, Method method, Object[] args,
                                       String invokeType, boolean isServer, String uniqueId)
                                                                                            throws Exception {
        return codeWrapper.call();
    }
}
