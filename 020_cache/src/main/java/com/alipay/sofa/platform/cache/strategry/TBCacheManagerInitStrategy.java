package com.alipay.sofa.platform.cache.strategry;

import com.alipay.sofa.platform.cache.TBCacheManager;

/**
 * TBCacheManager初始化策略接口
 * 
 */
public interface TBCacheManagerInitStrategy {
    /**
     * 初始化TBCacheManager
     * 
     * @param tdbmCacheManager
     */
    public void init(TBCacheManager tdbmCacheManager);
}
