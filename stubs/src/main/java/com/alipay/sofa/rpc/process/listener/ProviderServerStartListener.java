/* Stand-in for the RPC core's listener that starts the TR provider server when an application has started. */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

public class ProviderServerStartListener implements SofaRuntimeEventListener {

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext.getAppName());
    }

    /** Starts the TR provider server (once; later calls find it started). */
    protected void doHandleEvent(String appName) {
        GuiceSingleton.getGuice().getInstance(NIOProviderServer.class).startServer();
    }

    @Override
    public int getOrder() {
        return 100;
    }
}
