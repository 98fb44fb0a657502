/*
 * Decides whether an actual string value satisfies a condition by comparing it with a list of
 * expected values under one of five operation names, which are matched case-insensitively.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 规则定义 operation
 *
 */
public class OperationUtils {

    /**
     * 操作正则匹配
     */
    public static final String REGEX      = "REGEX";

    /**
     * 操作包括
     */
    public static final String IN         = "IN";

    /**
     * 不属于操作
     */
    public static final String NOT_IN     = "NOT_IN";

    /**
     * 等于
     */
    public static final String EQUAL      = "EQUAL";

    /**
     * 不等于
     */
    public static final String NOT_EQUAL  = "NOT_EQUAL";

    /**
     * 按操作匹配
     *
     * @param actualValue 实际值
     * @param operation   操作
     * @param expectValue 期望值
     * @return 是否匹配
     */
    public static boolean match(String actualValue, String operation, List<String> expectValue) {
        // A blank actual value or a null or empty expected list fails every operation, including
        // NOT_EQUAL and NOT_IN.
        if (StringUtils.isBlank(actualValue) || (expectValue == null || expectValue.isEmpty())) {
            return false;
        }
        // EQUAL, NOT_EQUAL and REGEX look only at the first expected entry: actual "a" with
        // expected ["b","a"] is false for EQUAL but true for IN.
        if (OperationUtils.EQUAL.equalsIgnoreCase(operation)) {
            return StringUtils.equals(actualValue, expectValue.get(0));
        } else if (OperationUtils.NOT_EQUAL.equalsIgnoreCase(operation)) {
            return !StringUtils.equals(actualValue, expectValue.get(0));
        } else if (OperationUtils.REGEX.equalsIgnoreCase(operation)) {
            // Pattern.matches must match the whole value, so "ab" against "a" is false; an invalid
            // pattern throws PatternSyntaxException.
            return Pattern.matches(expectValue.get(0), actualValue);
        } else if (OperationUtils.IN.equalsIgnoreCase(operation)) {
            return expectValue.contains(actualValue);
        } else if (OperationUtils.NOT_IN.equalsIgnoreCase(operation)) {
            return !expectValue.contains(actualValue);
        }
        // An unknown operation name never matches.
        return false;
    }
}
