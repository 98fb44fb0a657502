/*
 * Contract for rewriting the old server config list, passed first, using the entries of the new
 * list.
 */
package com.alipay.sofa.platform.cache.strategry;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;

import java.util.List;

/**
 * server列表设置的策略接口
 * 
 * 
 */
public interface TDBMServerListResetStrategy {
    public boolean execute(List<TDBMServerConfig> oldServerList, List<TDBMServerConfig> newServerConfig);

}
