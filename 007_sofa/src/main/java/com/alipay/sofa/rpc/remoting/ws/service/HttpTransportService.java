/*
 * Lifecycle contract for an HTTP transport: start and stop it, report its port, and accept an
 * application name and string properties.
 */
package com.alipay.sofa.rpc.remoting.ws.service;

import java.util.Map;

/**
 * ws transport服务接口
 */
public interface HttpTransportService {
    public void start();
    public void stop();
    public int getPort();
    public void setAppName(String appName);
    public void setProperties(Map<String, String> properties);
}
