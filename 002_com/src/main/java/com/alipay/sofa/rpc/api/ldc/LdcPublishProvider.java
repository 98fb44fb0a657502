package com.alipay.sofa.rpc.api.ldc;

import com.alipay.sofa.rpc.config.ProviderConfig;

/**
 * 发布服务时是否按单元发布<br>
 *
 */
public interface LdcPublishProvider {

    /**
     * 是否按单元发布
     *
     * @param providerConfig 服务提供方配置
     * @return 单元判定结果
     */
    LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig);

    /**
     * 同一服务发布多次时，执行的顺序<br>
     * <p>
     * 如果两次调用都相同，则按添加顺序倒序<br>
     * <p>
     * 首先调用order值大的，其次按添加顺序倒序
     *
     * @return 同一时刻的执行顺序
     */
    int order();
}
