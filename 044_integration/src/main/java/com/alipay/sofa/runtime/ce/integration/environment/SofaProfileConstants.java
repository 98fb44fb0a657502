package com.alipay.sofa.runtime.ce.integration.environment;

/**
 *
 * SofaProfileConstants
 *
 */
public class SofaProfileConstants {

    /**
     * 三方包中 Active Profile 的 Key
     */
    public static final String MODULE_ACTIVE_PROFILES_PROPERTY_NAME = "Module-Profile";

    /**
     * 激活 Profile 列表中 Profile 之间的分割符
     */
    public static final String SOFA_PROFILE_SPLITTER                = ",";

    /**
     * Shared literal for the default profile value; compare against this constant rather than
     * repeating the string.
     */
    public static final String SOFA_MODULE_DEFAULT_PROFILE_VALUE    = "default";

}
