/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.List;

public interface SofaRuntimeManager {
    String getAppName();

    ClassLoader getAppClassLoader();

    SofaRuntimeContext getSofaRuntimeContext();

    ComponentManager getComponentManager();

    void sendEvent(SofaRuntimeEvent event);

    List<SofaRuntimeEventListener> getSofaRuntimeEventListeners();

    void handleDeployCompletion();

    void notifyFrameworkCompletion();

    void startupHealthCheckPassed();

    boolean isStartupHealthCheckPassed();

    void finishPipeline();

    boolean isPipelineFinished();

    void registerLazyActivateBean(LazyActivateBean lazyActivateBean);

    List<LazyActivateBean> getLazyActivateBeans();

    void addApplicationStartupCallback(Runnable callback);

    void addApplicationShutdownCallback(Runnable callback);

    void executeApplicationShutdownCallback();

    void shutdown();
}
