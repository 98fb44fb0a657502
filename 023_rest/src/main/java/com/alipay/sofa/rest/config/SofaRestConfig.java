package com.alipay.sofa.rest.config;

/**
 * @Description: interface for getting config
 */
public interface SofaRestConfig {

    /**
     * get property for a given key and default value
     */
    String getProperty(String key, String defaultValue);

}
