/*
 * Listens for the SOFA runtime-created event and, when security mode is on, registers a
 * SecurityInfoResource under the runtime's app name so pushed settings can arrive. An empty or
 * missing app name aborts with a RuntimeException instead.
 */
package com.alipay.sofa.security;

import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

public class SecurityInitListener implements SofaRuntimeEventListener {

    @Override
    public boolean support(SofaRuntimeEvent sofaRuntimeEvent) {
        // Only the runtime-created event is handled, so registration happens once per runtime.
        return sofaRuntimeEvent.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CREATED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent sofaRuntimeEvent) {
        if (!SecurityUtils.isSecurityMode()) {
            return;
        }

        String appName = sofaRuntimeEvent.sofaRuntimeContext.getAppName();
        if (appName != null && !appName.isEmpty()) {
            SecurityInfoResource securityInfoResource = new SecurityInfoResource(appName);
            securityInfoResource.init();
            System.out.println("Security Plugin init DRM succeeded: " + appName);
        } else {
            // The failure is printed before throwing, so it stays visible even if the caller
            // swallows the exception.
            System.err.println("sofa-config.properties app_name cannot be empty!");
            throw new RuntimeException(
                "sofa-config.properties app_name cannot be empty!");
        }

    }

    @Override
    public int getOrder() {
        // Reports the largest possible order value.
        return Integer.MAX_VALUE;
    }
}
