package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.registry.RpcRegistry;

import java.util.List;

/**
 * @ClassName: RpcRegistryCacheService
 * @Description: rpc 注册中心缓存service
 */
public interface RpcRegistryCacheService {

    /**
     * 保存注册中心地址
     */
    void registerRpcRegistry(RpcRegistry rpcRegistry);

    /**
     * 判断是否配置了注册中心地址
     */
    boolean isConfigedRpcRegistry();

    /**
     * 获取注册中心重配置返回的dataId对应的注册中心地址
     *
     * @return 配置的注册中心地址列表
     */
    List<RpcRegistry> getConfigedRpcRegistries();

    /**
     * 获取默认的注册中心地址
     */
    List<RpcRegistry> getDefaultRpcRegistries();

    /**
     * 根据dataId 获取注册中心地址
     */
    RpcRegistry getConfigedRpcRegistry(String dataId);

}
