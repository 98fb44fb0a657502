package com.alipay.sofa.rpc.transmit;

import com.alipay.sofa.rpc.ext.Extensible;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;

/**
 * 发送网关启动器
 */
@Extensible
public interface TransmitLauncher {

    /**
     * 加载发送网关
     *
     * @param appGroup     发送组的名称
     * @param tConfig      发送网关配置
     */
    void load(String appGroup, TransmitConfig tConfig);

    /**
     * 卸载发送网关
     *
     * @param appGroup     发送组的名称
     */
    void unload(String appGroup);

    /**
     * 打开发送网关
     *
     * @param appGroup     发送组的名称
     */
    void startTransmit(String appGroup);

    /**
     * 关闭发送网关
     *
     * @param appGroup     发送组的名称
     */
    void stopTransmit(String appGroup);

    /**
     * 设置注册中心
     *
     * @param registry 注册中心
     */
    TransmitLauncher setRegistry(TransmitRegistry registry);

}
