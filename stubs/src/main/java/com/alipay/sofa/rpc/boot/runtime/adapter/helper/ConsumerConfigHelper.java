/* Stand-in for the RPC Spring Boot starter's consumer settings helper: keeps the settings, the
   registry settings and the application name that consumers are built with. */
package com.alipay.sofa.rpc.boot.runtime.adapter.helper;

import com.alipay.sofa.rpc.boot.config.SofaBootRpcProperties;
import com.alipay.sofa.rpc.boot.container.RegistryConfigContainer;

public class ConsumerConfigHelper {

    protected final SofaBootRpcProperties   sofaBootRpcProperties;

    protected final RegistryConfigContainer registryConfigContainer;

    protected final String                  appName;

    public ConsumerConfigHelper(SofaBootRpcProperties sofaBootRpcProperties,
                                RegistryConfigContainer registryConfigContainer, String appName) {
        this.sofaBootRpcProperties = sofaBootRpcProperties;
        this.registryConfigContainer = registryConfigContainer;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
