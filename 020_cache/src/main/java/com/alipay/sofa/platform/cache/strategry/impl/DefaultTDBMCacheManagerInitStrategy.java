/*
 * Default initialization strategy whose init has an empty body, leaving the passed cache manager
 * exactly as it was.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.strategry.TBCacheManagerInitStrategy;

/**
 * 默认的TDBMManager初始化策略
 * 
 */
public class DefaultTDBMCacheManagerInitStrategy implements TBCacheManagerInitStrategy {

    public void init(TBCacheManager tdbmCacheManager) {
        // 这个实现里面什么都不干
    }

}
