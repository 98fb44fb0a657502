/*
 * Base for switch resources that, in init, register themselves with the DRMClient singleton under
 * the name passed in. The stored appName is only read back by the accessors.
 */
package com.alipay.sofa.middleware.switcher.drm;

import com.alipay.drm.client.DRMClient;

public class AbstractSwitchResource {

    public String appName;

    public AbstractSwitchResource(String appName) {
        this.appName = appName;
    }

    public void init(String appName) {
        DRMClient.getInstance().register(this, appName);
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
