/*
 * Management interface for EnvConfigSetting that makes the group name, the config server list and
 * the read interval readable and writable attributes.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import java.util.List;

/**
 * 环境初始化配置<br>
 */
public interface EnvConfigSettingMBean {
    public String getGroupName();
    public void setGroupName(String groupName);
    void setConfigServerList(List<String> configServerList);
    public List<String> getConfigServerList();
    public long getConfigReadInterval();
    public void setConfigReadInterval(long configReadInterval);

}
