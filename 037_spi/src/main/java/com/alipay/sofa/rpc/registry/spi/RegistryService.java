package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * 注册中心抽象实现层，增加注册中心实现需要实现这个接口
 * <p>
 * 一个组件一个实现，不能够动态改变。
 */
@Deprecated
public interface RegistryService {

    /**
     * publish单库存数据, 包括provider和consumer
     *
     * @param attr      属性，需要保证其toString()方法有意义
     * @param groupName 配置的group名字
     * @param data      数据
     */
    void publish(String attr, String groupName, ServiceMetadata data);

    /**
     * unPublish单库存数据, 包括provider和consumer
     *
     * @param attr 属性，需要保证其toString()方法有意义
     * @param data 数据
     * @return 注销的数量
     */
    int unPublish(String attr, ServiceMetadata data);

    /**
     * subscribe某一产品线的总配置，监听推送变化
     *
     * @param appName       产品线名称，是HSF/SOFA的内部概念
     * @param groupName     配置的group名字
     * @param handleMessage 用于接收推送变化
     */
    void subscribe(String appName, String groupName, SubscribeCallback handleMessage, String target);

    /**
     * subscribe某一产品线的总配置，监听推送变化
     *
     * @param groupName     产品线名称，是HSF/SOFA的内部概念
     * @param handleMessage 用于接收推送变化
     */
    @Deprecated
    void subscribe(String groupName, SubscribeCallback handleMessage, String target);

    /**
     * unSubscribe某一产品线的总配置
     *
     * @param appName     产品线名称，是HSF/SOFA的内部概念
     * @param serviceName 配置的serviceName
     * @return 是否成功
     */
    boolean unSubscribe(String appName, String serviceName);
}
