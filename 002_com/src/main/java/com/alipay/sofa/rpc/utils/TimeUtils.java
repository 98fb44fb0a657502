/*
 * Returns the current epoch time in whole seconds; integer division drops the milliseconds, so
 * 1999 ms gives 1.
 */
package com.alipay.sofa.rpc.utils;

public class TimeUtils {

    /**
     * 返回当前秒级时间戳
     *
     * @return 13 位时间戳转换为 10 位时间戳
     */
    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
