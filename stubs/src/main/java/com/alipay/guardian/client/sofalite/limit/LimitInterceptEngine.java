/* Stand-in for the limiting client's limit engine: works with the limit-rule factory. */
package com.alipay.guardian.client.sofalite.limit;

import com.alipay.guardian.client.spi.InterceptEngine;

public class LimitInterceptEngine implements InterceptEngine {

    private LimitGuardianFactory limitGuardianFactory;

    public void setLimitGuardianFactory(LimitGuardianFactory limitGuardianFactory) {
        this.limitGuardianFactory = limitGuardianFactory;
    }

    public LimitGuardianFactory getLimitGuardianFactory() {
        return limitGuardianFactory;
    }
}
