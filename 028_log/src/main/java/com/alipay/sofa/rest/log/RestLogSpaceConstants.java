/*
 * Defines one public constant naming the REST log space.
 */
package com.alipay.sofa.rest.log;

public class RestLogSpaceConstants {
    /**
     * A compile-time constant, so code that uses it gets the value copied in when compiled.
     */
    public final static String REST_LOG_SPACE = "com.alipay.sofa.rest";
}
