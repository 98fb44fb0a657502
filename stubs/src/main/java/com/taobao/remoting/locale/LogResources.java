/* Stand-in for the message texts of the TB remoting client. */
package com.taobao.remoting.locale;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class LogResources {

    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("invalidSerializeType", "invalid serialize type: {0}");
    }

    public static String getLog(String key, Object[] args) {
        String text = TEXTS.get(key);
        return text == null ? key : MessageFormat.format(text, args);
    }
}
