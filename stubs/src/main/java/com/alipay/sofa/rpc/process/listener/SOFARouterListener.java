/* Stand-in for the RPC core's listener that, when an application has started, reports the SOFA router
 * subscription services (registry-client implementations of SofaRouterSubService) bound for it. */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.registry.spi.sofarouter.SofaRouterSubService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Binding;
import com.google.inject.Key;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SOFARouterListener implements SofaRuntimeEventListener {

    private static final Log LOGGER = LogFactory.getLog(SOFARouterListener.class);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        Binding<SofaRouterSubService> binding = GuiceSingleton.getGuice().getExistingBinding(
            Key.get(SofaRouterSubService.class));
        LOGGER.info("SOFA router for " + event.sofaRuntimeContext.getAppName() + ": "
                    + (binding == null ? "no subscription service bound" : binding.getProvider()
                        .get().getClass().getName()));
    }

    @Override
    public int getOrder() {
        return 100;
    }
}
