/* Stand-in for the RPC core's collection and number helpers. */
package com.alipay.sofa.rpc.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static int parseNum(Integer num, int defaultValue) {
        return num == null ? defaultValue : num;
    }

    public static long parseNum(Long num, long defaultValue) {
        return num == null ? defaultValue : num;
    }

    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    public static boolean isFalse(Boolean b) {
        return b != null && !b;
    }
}
