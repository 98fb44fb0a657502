package com.alipay.sofa.platform.cache.impl;

/**
 * JMX view of a TBCacheManagerImpl, registered as TDBM:name=TBCacheManager,index=N by
 * registerSelf; CenterOperator switches CacheEnabled through it.
 */
public interface TBCacheManagerImplMBean {

    public boolean isCacheEnabled();

    public void setCacheEnabled(boolean cacheEnabled);
}
