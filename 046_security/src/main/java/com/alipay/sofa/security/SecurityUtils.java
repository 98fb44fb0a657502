package com.alipay.sofa.security;

/**
 * The security mode of RPC calls. The plug-in is in security mode when the system property
 * "rpc_security_mode" is "true". Modes: 0 unset, 1 strict, 2 flexible; encryption and decryption
 * follow a mode switch one after the other.
 */
public class SecurityUtils {
    public static final String  SECURITY_MODE_KEY   = "rpc_security_mode";

    public static volatile int securityMode        = 0;

    public static volatile int encryptSecurityMode = 0;

    public static volatile int decryptSecurityMode = 0;

    public static boolean isSecurityMode() {
        return Boolean.parseBoolean(System.getProperty(SECURITY_MODE_KEY));
    }
}
