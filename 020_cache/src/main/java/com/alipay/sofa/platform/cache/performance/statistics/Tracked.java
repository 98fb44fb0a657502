package com.alipay.sofa.platform.cache.performance.statistics;

/**
 * Operations counted by StoreStats.
 */
public enum Tracked {
    PUT, GET, DELETE, NOHIT, EXCEPTION
}
