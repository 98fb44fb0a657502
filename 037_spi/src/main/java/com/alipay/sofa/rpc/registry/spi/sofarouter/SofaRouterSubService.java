package com.alipay.sofa.rpc.registry.spi.sofarouter;

import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;

/**
 * 服务发现服务接口实现层，增加注册中心实现需要实现这个接口
 */
public interface SofaRouterSubService {

    /**
     * 订阅服务提供者
     *
     * @param appName  应用
     * @param dataId   数据
     * @param listener 监听器
     */
    void subscribe(String appName, String dataId, SubscribeCallback listener,
                   String interfaceName);

    /**
     * 取消订阅服务提供者
     *
     * @param appName       应用
     * @param dataId        数据
     * @param interfaceName 接口名
     * @return 是否成功
     */
    boolean unSubscribe(String appName, String dataId, String interfaceName);

}
