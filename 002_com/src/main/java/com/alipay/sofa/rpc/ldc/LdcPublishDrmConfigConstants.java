/*
 * JSON field names read from each entry of the dynamic publish and route settings.
 */
package com.alipay.sofa.rpc.ldc;

public class LdcPublishDrmConfigConstants {
    public static final String SERVICE_NAME = "serviceName";
    public static final String CELL         = "cell";
    public static final String RULE         = "rule";
}
