package com.alipay.sofa.rpc.group.router.constant;

/**
 * Constants
 *
 */
public class Constants {

    /* 从环境变量中指定当前群组 */
    public static final String       DEV_GROUP_ENV_KEY             = "SOFA_GROUP_NAME";

    /* 从环境变量中指定默认群组 */
    public static final String       DEFAULT_GROUP_ENV_KEY         = "SOFA_GROUP_DEFAULT";

    /* 所属群组的key */
    public static final String       DEV_GROUP_REGISTER_PROPERTY   = "group";

    /* 群组的标记key */
    public static final String       GROUP_TRACER_KEY              = "group";
}
