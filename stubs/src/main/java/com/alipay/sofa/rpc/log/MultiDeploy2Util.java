/* Stand-in for the RPC core's multi-deploy (second form) switch: off unless the system property "multideploy2" is true. */
package com.alipay.sofa.rpc.log;

public class MultiDeploy2Util {

    public static boolean isMultiDeploy2() {
        return Boolean.getBoolean("multideploy2");
    }

    public static boolean isMasterSystem() {
        return Boolean.getBoolean("multideploy2.master");
    }
}
