/*
 * Mutable holder, exposed through its MBean interface, for a group name, a list of config server
 * entries and a read interval. The fields are plain and unsynchronized, and every field but the
 * interval starts as null.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import java.util.List;

/**
 * 环境初始化配置<br>
 */
public class EnvConfigSetting implements EnvConfigSettingMBean {
    List<String> configServerList = null;
    /**
     * Defaults to 300000.
     */
    private long configReadInterval = 5 * 60 * 1000;
    private String groupName = null;

    public EnvConfigSetting() {
    }

    public List<String> getConfigServerList() {
        return configServerList;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Stores the list by reference; no copy is made.
     */
    public void setConfigServerList(List<String> configServerList) {
        this.configServerList = configServerList;
    }

    public long getConfigReadInterval() {
        return configReadInterval;
    }

    public void setConfigReadInterval(long configReadInterval) {
        this.configReadInterval = configReadInterval;
    }

}
