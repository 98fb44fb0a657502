package com.alipay.sofa.platform.cache.strategry;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;

import java.util.List;

/**
 * 获取当前server的策略接口
 * 
 * 
 */
public interface TDBMHashStrategy {

    /**
     * 获取当前server id
     * 
     * @param key
     * @return
     */
    public int getServerIndex(Object key);

    /**
     * 设置当前server需要的配置信息,例如server数量
     * 
     * @param maxSize
     * @param configServer
     */
    public void setCurServer(int maxSize, List<TDBMServerConfig> configServer);

}
