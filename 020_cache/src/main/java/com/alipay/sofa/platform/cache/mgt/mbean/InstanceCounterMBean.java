/*
 * JMX view of InstanceCounter for setting, reading and incrementing counts by key.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

/**
 * Instance计数器,通过jmx显示.<br>
 */
public interface InstanceCounterMBean {

    void put(String key, Integer count);

    Integer get(String key);

    void add(String key);

}
