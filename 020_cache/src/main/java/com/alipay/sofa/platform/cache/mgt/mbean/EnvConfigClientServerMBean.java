/*
 * Declares nothing, so an MBean built on it offers JMX clients nothing.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

public interface EnvConfigClientServerMBean {

}
