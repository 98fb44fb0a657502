/*
 * JMX interface exposing CenterOperator's wipe of every area on all servers and its group-wide
 * CacheEnabled switch.
 */
package com.alipay.sofa.platform.cache.center;

import java.util.List;

/**
 * defination of jmx monitoring
 */
public interface CenterOperatorMBean {

    public List<Boolean> removeGroupServerAllArea();

    public List<Boolean> setGroupServerCacheEnabled(boolean isEnabled, String centerOperatorService);

}
