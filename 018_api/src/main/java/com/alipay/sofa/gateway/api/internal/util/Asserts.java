/*
 * Static guards that throw ApiException when a value is null, a string or collection is empty, or
 * a flag is false; the message comes from a fixed default text or an error code.
 */
package com.alipay.sofa.gateway.api.internal.util;

import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;

import java.util.Collection;

public class Asserts {

    private static final String DEFAULT_MESSAGE = "assert failed";

    public static void notNull(Object obj) {
        if (obj == null) {
            throw new ApiException(DEFAULT_MESSAGE);
        }
    }

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            // Passes the fixed default message first and the caller's message as the second
            // argument.
            throw new ApiException(DEFAULT_MESSAGE, message);
        }
    }

    public static void notNull(Object obj, ApiErrorCode apiErrorCode) {
        if (obj == null) {
            throw new ApiException(apiErrorCode);
        }
    }

    public static void notEmpty(String str, ApiErrorCode apiErrorCode) {
        if (StringUtils.isEmpty(str)) {
            throw new ApiException(apiErrorCode);
        }
    }

    public static void notEmpty(Collection col, ApiErrorCode apiErrorCode) {
        // A null collection counts as empty.
        if (col == null || col.isEmpty()) {
            throw new ApiException(apiErrorCode);
        }
    }

    public static void isTrue(Boolean bool, ApiErrorCode apiErrorCode) {
        if (!bool) {
            throw new ApiException(apiErrorCode);
        }
    }

}
