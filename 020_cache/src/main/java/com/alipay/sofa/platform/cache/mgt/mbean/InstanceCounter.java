/*
 * Keeps named integer counts in a concurrent map so they can be viewed over JMX.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance计数器,通过jmx显示.<br>
 */
public class InstanceCounter implements InstanceCounterMBean {
    Map<String, Integer> map = new ConcurrentHashMap<String, Integer>();

    public void put(String key, Integer count) {
        map.put(key, count);
    }
    /**
     * An unknown key gets a zero entry, so merely reading a key makes it appear in the map.
     */
    public Integer get(String key) {
        if (map.get(key) == null) {
            map.put(key, 0);
        }
        return map.get(key);
    }

    /**
     * Synchronized so that concurrent add calls do their read-then-put as one step; a missing key
     * counts from 0, so the first add stores 1.
     */
    public synchronized void add(String key) {
        Integer count = map.get(key);
        map.put(key, (count == null ? 0 : count) + 1);
    }

}
