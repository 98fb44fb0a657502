package com.alipay.sofa.rpc.integration.util;

import java.util.Properties;

/**
 * Replaces ${name} in a text with the value of name in the given properties, else in the
 * system properties; an unknown name becomes empty.
 */
public class OptionConverter {

    public static String substVars(String value, Properties props) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        while (true) {
            int start = value.indexOf("${", from);
            if (start < 0) {
                sb.append(value.substring(from));
                return sb.toString();
            }
            int end = value.indexOf('}', start);
            if (end < 0) {
                throw new IllegalArgumentException('"' + value
                                                   + "\" has no closing brace. Opening brace at position "
                                                   + start + '.');
            }
            sb.append(value, from, start);
            String key = value.substring(start + 2, end);
            String replacement = props == null ? null : props.getProperty(key);
            if (replacement == null) {
                replacement = System.getProperty(key, "");
            }
            sb.append(replacement);
            from = end + 1;
        }
    }
}
