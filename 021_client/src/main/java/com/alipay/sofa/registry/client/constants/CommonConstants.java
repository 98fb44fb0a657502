package com.alipay.sofa.registry.client.constants;

/**
 *
 * @description common consts
 */

public class CommonConstants {

    /**
     * product name
     */
    public static final String PRODUCT_NAME = "DSR_CLOUD";
    /**
     * product http name
     */
    public static final String PRODUCT_HTTP_NAME = "DSR_HTTP_CLOUD";
    /**
     * cloud env
     */
    public static final String CLOUD_ENV    = "shared";
}
