/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

public interface SofaRuntimeContext {
    String getAppName();

    ClassLoader getAppClassLoader();

    AppConfiguration getAppConfiguration();

    ClientFactory getClientFactory();

    ComponentManager getComponentManager();

    SofaRuntimeManager getSofaRuntimeManager();

    boolean isDynamicModule();

    DynamicLogger getDynamicLogger(DynamicLogName logName);
}
