package com.alipay.sofa.cluster.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择上下文，以 Map 保存路由规则和负载均衡读取的参数
 */
public class SelectionContext implements Context {

    private final Map<String, Object> values = new HashMap<String, Object>();

    @Override
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public Object[] getKeys() {
        return values.keySet().toArray();
    }

    @Override
    public Object remove(Object key) {
        return values.remove(key);
    }
}
