/*
 * Management interface exposing ConfigServer's group-map operations and its run loop to JMX
 * clients.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import java.util.Map;
import java.util.Set;

public interface ConfigServerMBean {
    void initGroupMap(String fileName);
    void initGroupMap(Map<String, String> newGroupMap);
    void addGroup(String group, String config);
    Set<Map.Entry<String, String>> getEntryList();
    void run();
}
