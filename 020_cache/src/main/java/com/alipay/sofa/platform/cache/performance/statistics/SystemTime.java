/*
 * Supplies wall-clock milliseconds to StoreStats through the shared INSTANCE.
 */
package com.alipay.sofa.platform.cache.performance.statistics;

/**
 * The system clock.
 */
public class SystemTime implements Time {
    public static final SystemTime INSTANCE = new SystemTime();

    public long getMilliseconds() {
        return System.currentTimeMillis();
    }
}
