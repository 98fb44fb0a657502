/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.common;

/** The shared-environment keys the runtime copies from the system properties. */
public class ShareMiddlewareConstants {
    public static final String ENV       = "com.alipay.env";
    public static final String INSTANCE  = "com.alipay.instanceid";
}
