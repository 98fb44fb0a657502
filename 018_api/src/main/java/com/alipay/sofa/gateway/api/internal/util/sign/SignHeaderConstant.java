/*
 * Names of the headers used in signing: the request-target pseudo-header, the timestamp, the
 * signature in two letter cases, and the body digest.
 */
package com.alipay.sofa.gateway.api.internal.util.sign;

public class SignHeaderConstant {
    public static final String REQUEST_TARGET = "(request-target)";
    public static final String TIMESTAMP = "x-teldanix-ts";
    public static final String SIGNATURE_UPPER = "x-teldanix-Signature";
    public static final String SIGNATURE_LOWER = "x-teldanix-signature";
    public static final String DIGEST = "x-teldanix-digest";
}
