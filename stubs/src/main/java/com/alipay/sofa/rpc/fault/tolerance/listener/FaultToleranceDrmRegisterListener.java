/* Stand-in for the RPC core's listener that, when an application has started, registers the application's
 * fault-tolerance settings with the dynamic-config (DRM) client, so that pushes reach them. */
package com.alipay.sofa.rpc.fault.tolerance.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FaultToleranceDrmRegisterListener implements SofaRuntimeEventListener {

    private static final Map<String, FaultToleranceConfig> CONFIGS = new ConcurrentHashMap<String, FaultToleranceConfig>();

    /** The fault-tolerance settings of one application, as DRM last pushed them. */
    @DResource(id = "com.alipay.sofa.rpc.fault.tolerance.FaultToleranceConfig")
    public static class FaultToleranceConfig {
        @DAttribute
        private String config;

        public String getConfig() {
            return config;
        }

        public void setConfig(String config) {
            this.config = config;
        }
    }

    public static FaultToleranceConfig getConfig(String appName) {
        return CONFIGS.get(appName);
    }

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
        if (!CONFIGS.containsKey(appName)) {
            FaultToleranceConfig config = new FaultToleranceConfig();
            CONFIGS.put(appName, config);
            DRMClient.getInstance().register(config, appName);
        }
    }

    @Override
    public int getOrder() {
        return 100;
    }
}
