package com.alipay.sofa.rpc.remoting.ws.service;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;

/**
 * 服务端XFire 处理
 */
public interface XFireProviderServer {

    /**
     * 注册服务
     * 
     * @param serviceMetadata
     */
    public void registerService(ServiceMetadata serviceMetadata) throws SofaRpcException;

    /**
     * 卸载服务
     * 
     * @param serviceMetadata
     */
    public void unregisterService(ServiceMetadata serviceMetadata) throws SofaRpcException;
}
