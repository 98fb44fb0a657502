package com.alipay.sofa.rest.common.utils;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

/**
 * generate the service ID
 */
public class ServiceIdGenerator {
    private static final String COLON_SEP = ":";

    /**
     * generate the service id by service className and uniqueId.
     *
     * @param serviceClassName
     * @param uniqueId
     * @return serviceId generated
     */
    public static String generateServiceId(String serviceClassName, String uniqueId) {
        // A null class name throws NullPointerException.
        Preconditions.checkNotNull(serviceClassName);
        //uniqueId is optional.
        if (StringUtils.isNotBlank(uniqueId)) {
            // Example: "com.a.Foo" with uniqueId "v1" gives "com.a.Foo:v1". A blank uniqueId
            // returns the class name unchanged.
            StringBuilder sb = new StringBuilder(serviceClassName);
            sb.append(COLON_SEP).append(uniqueId);
            serviceClassName = sb.toString();
        }
        return serviceClassName;
    }
}
