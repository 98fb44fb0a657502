/*
 * Names the comparison operations an auth rule item can carry; EnterpriseAuthenticator.doMatch
 * compares each item's operation string against these constants.
 */
package com.alipay.sofa.rpc.auth;

public class AuthOperation {
    public static final String IN       = "IN";

    public static final String NOT_IN   = "NOT_IN";

    public static final String REGEX    = "REGEX";

    public static final String NOT_EQUAL = "NOT_EQUAL";

    public static final String EQUAL    = "EQUAL";

}
