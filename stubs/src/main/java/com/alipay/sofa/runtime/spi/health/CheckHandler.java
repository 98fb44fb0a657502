/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public interface CheckHandler {
    String getStage();

    boolean getDefaultIgnore();

    void check(HealthCheckContext context);

    boolean isIgnored(AppConfiguration appConfiguration);
}
