package com.alipay.sofa.rpc.api.ldc;

import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * 客户端调用时的单元路由规则<br>
 * <p>
 * Route the call to one or multiple nodes according to RouteRule.
 * <p>
 *
 */
public interface LdcRouteProvider {

    /**
     * 单元调用判定，计算调用哪个单元服务提供方
     *
     * @param consumerConfig 客户端配置
     * @param request        请求
     * @return 调用哪个单元服务提供方
     */
    LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest request);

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
