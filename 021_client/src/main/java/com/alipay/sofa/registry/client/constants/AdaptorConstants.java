package com.alipay.sofa.registry.client.constants;

/**
 *
 * @description Adaptor Consts
 */
public class AdaptorConstants {

    /**
     * sofa config
     */
    public static final String SOFA_CONFIG = "SOFA.CONFIG";
    /**
     * config dataId 前缀
     */
    public static final String SOFA_CONFIG_DATA_ID_PREFIX = "config:";
}
