/* Stand-in for the RPC core's string helpers. */
package com.alipay.sofa.rpc.common.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static String defaultString(Object value) {
        return value == null ? EMPTY : value.toString();
    }

    public static String trimToEmpty(String value) {
        return value == null ? EMPTY : value.trim();
    }

    /** the parts between separators, trimmed, empty ones left out */
    public static String[] split(String src, String separator) {
        if (src == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while ((idx = src.indexOf(separator, start)) >= 0) {
            String part = src.substring(start, idx).trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
            start = idx + separator.length();
        }
        String last = src.substring(start).trim();
        if (!last.isEmpty()) {
            parts.add(last);
        }
        return parts.toArray(new String[0]);
    }
}
