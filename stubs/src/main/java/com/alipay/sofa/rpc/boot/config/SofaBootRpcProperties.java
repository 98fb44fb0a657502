/* Stand-in for the RPC Spring Boot starter's settings (prefix com.alipay.sofa.rpc): no settings
   of its own are read here. */
package com.alipay.sofa.rpc.boot.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "com.alipay.sofa.rpc")
public class SofaBootRpcProperties {
}
