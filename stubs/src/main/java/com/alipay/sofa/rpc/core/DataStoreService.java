/* Stand-in for the RPC core's shared store: values kept per component name and key. */
package com.alipay.sofa.rpc.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@com.google.inject.Singleton
public class DataStoreService {

    private final Map<String, Map<String, Object>> store = new ConcurrentHashMap<String, Map<String, Object>>();

    public void put(String componentName, String key, Object value) {
        Map<String, Object> map = store.get(componentName);
        if (map == null) {
            map = new ConcurrentHashMap<String, Object>();
            store.put(componentName, map);
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public Object get(String componentName, String key) {
        Map<String, Object> map = store.get(componentName);
        return map == null ? null : map.get(key);
    }

    public void remove(String componentName, String key) {
        Map<String, Object> map = store.get(componentName);
        if (map != null) {
            map.remove(key);
        }
    }
}
