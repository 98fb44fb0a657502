package com.alipay.sofa.platform.cache.strategry;

import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;

/**
 * cache数据恢复的策略接口。
 * 
 * 
 */
public interface TDBMRestoreStrategy {

    /**
     * 恢复的执行方法
     * 
     * @param tdbmServer
     * @throws TDBMBaseException
     */
    public void execute(TDBMServer tdbmServer) throws TDBMBaseException;
}
