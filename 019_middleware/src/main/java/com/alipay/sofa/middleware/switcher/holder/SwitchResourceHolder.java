package com.alipay.sofa.middleware.switcher.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SwitchResourceHolder {

    /**
     * Holds the latest values pushed by the setters. A key stays absent until its setter first
     * runs with a non-null value, which is why readers treat null as "use the initial value".
     */
    private static final Map<String, Object>                           switchProps             = new ConcurrentHashMap<String, Object>(128);

    public static void setSwitchProp(String key, Object value) {
        if (value == null) {
            switchProps.remove(key);
        } else {
            switchProps.put(key, value);
        }
    }

    public static Object getSwitchProp(String key) {
        return switchProps.get(key);
    }
}
