/* Stand-in for the RPC core's listener that starts the gRPC provider server when an application has started. No gRPC
 * provider server is bound in this program, so there is nothing to start unless one is bound as "GRPC". */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.name.Names;

public class GrpcProviderServerStartListener implements SofaRuntimeEventListener {

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext.getAppName());
    }

    protected void doHandleEvent(String appName) {
        Binding<ProviderServer> binding = GuiceSingleton.getGuice().getExistingBinding(
            Key.get(ProviderServer.class, Names.named("GRPC")));
        if (binding != null) {
            binding.getProvider().get().startServer();
        }
    }

    @Override
    public int getOrder() {
        return 100;
    }
}
