package com.alipay.sofa.rpc.group.router.holder;

import com.alipay.sofa.rpc.group.router.constant.Constants;

/**
 * GroupHolder
 *
 */
public class GroupHolder {
    /**
     * 设置全局环境变量的group
     * <p>
     * 通过设置环境变量SOFA_GROUP_NAME对服务提供方设置分组
     */
    public static String DEV_GROUP;

    /**
     * 设置全局环境变量的group
     * <p>
     * 通过设置环境变量SOFA_GROUP_DEFAULT对服务消费方设置默认分组
     */
    public static String DEFAULT_GROUP;

    static {
        /* 根据环境变量里是否设置group分组, 对请求做出隔离*/
        DEV_GROUP = System.getenv(Constants.DEV_GROUP_ENV_KEY);

        /* 根据环境变量里是否设置defaultGroup, 当前请求的分组未匹配到时调用defaultGroup*/
        DEFAULT_GROUP = System.getenv(Constants.DEFAULT_GROUP_ENV_KEY);
    }
}
