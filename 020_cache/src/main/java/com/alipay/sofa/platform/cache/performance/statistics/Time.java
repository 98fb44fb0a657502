/*
 * The millisecond clock that SystemTime implements.
 */
package com.alipay.sofa.platform.cache.performance.statistics;

/**
 * A clock.
 */
public interface Time {
    long getMilliseconds();
}
