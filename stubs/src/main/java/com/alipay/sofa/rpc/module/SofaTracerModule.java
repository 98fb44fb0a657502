/* Stand-in for the RPC core's tracer switch: on unless the system property "sofa.rpc.tracer" is "false". */
package com.alipay.sofa.rpc.module;

public class SofaTracerModule {

    public static boolean isEnable() {
        return !"false".equalsIgnoreCase(System.getProperty("sofa.rpc.tracer", "true"));
    }
}
