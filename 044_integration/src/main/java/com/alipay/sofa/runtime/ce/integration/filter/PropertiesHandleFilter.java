package com.alipay.sofa.runtime.ce.integration.filter;

import java.util.Map;

/**
 * 配置文件
 **/
public interface PropertiesHandleFilter {

    /**
     * 处理配置文件
     */
    public Map<String/*配置名*/, String/*配置值*/> filterProperties(Map<String/*配置名*/, String/*配置值*/> properties);

}
