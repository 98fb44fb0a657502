/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime;

import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

public interface SofaFrameworkInternal extends SofaFramework {
    void init(SofaFrameworkConfiguration configuration);

    boolean isStarted();

    void stop();

    void registerSofaRuntimeManager(SofaRuntimeManager sofaRuntimeManager);

    void postEvent(SofaRuntimeEvent event);

    void executeApplicationShutdownCallback();
}
