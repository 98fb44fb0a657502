/*
 * Standalone initialization strategy; init accepts the cache manager and does nothing to it, so
 * setup needs no extra step here.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.strategry.TBCacheManagerInitStrategy;

/**
 * 单机的初始化策略
 * 
 * 
 */
public class StandaloneTDBMCacheManagerInitStrategy implements TBCacheManagerInitStrategy {

    public void init(TBCacheManager tdbmCacheManager) {
        // 单机时没有什么需要初始化。
    }
}
