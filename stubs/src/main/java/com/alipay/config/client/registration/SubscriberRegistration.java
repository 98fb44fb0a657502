/* Stand-in for the config-server client's subscriber registration. */
package com.alipay.config.client.registration;

import com.alipay.config.common.ScopeEnum;

public class SubscriberRegistration extends Registration {

    public SubscriberRegistration(String name, String dataId) {
        super(name, dataId);
        setAttribute("!scope", ScopeEnum.zone);
    }
}
