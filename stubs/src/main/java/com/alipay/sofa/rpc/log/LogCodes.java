/* Stand-in for the RPC core's log-code table: codes resolve to messages from the project's "logcodes" bundle. */
package com.alipay.sofa.rpc.log;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class LogCodes {

    private static final Properties MESSAGES = new Properties();

    public static void init(String bundle) {
        ClassLoader loader = LogCodes.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(bundle + ".properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(new java.io.InputStreamReader(in, "UTF-8"));
                MESSAGES.putAll(p);
            }
        } catch (Exception e) {
            // the bundle is optional: codes then print as they are
        }
    }

    public static String getLiteLog(String code, Object... args) {
        String pattern = code == null ? null : MESSAGES.getProperty(code);
        if (pattern == null) {
            StringBuilder sb = new StringBuilder(String.valueOf(code));
            if (args != null) {
                for (Object a : args) {
                    sb.append(' ').append(a);
                }
            }
            return sb.toString();
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    public static String getLog(String code, Object... args) {
        return "RPC-" + code + ": " + getLiteLog(code, args);
    }
}
