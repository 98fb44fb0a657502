package com.alipay.sofa.platform.cache.strategry;

import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;

/**
 * Cache切换方案接口
 * 
 * 
 */
public interface TDBMServerSwitchStrategy {
    /**
     * 切换执行的方法
     * 
     * @param oldServer
     * @param newServer
     * @throws TDBMBaseException
     */
    public void execute(TDBMServer oldServer, TDBMServer newServer) throws TDBMBaseException;
}
