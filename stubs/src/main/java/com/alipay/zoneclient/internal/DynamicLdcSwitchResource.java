/* Stand-in for the zone route client's per-application LDC switches (VIP routing in the LDC and in the city), a
 * dynamic-config (DRM) resource "com.alipay.zoneclient.ldc.switch.<app>". */
package com.alipay.zoneclient.internal;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;

@DResource(id = "com.alipay.zoneclient.ldc.switch")
public class DynamicLdcSwitchResource {

    @DAttribute
    private volatile boolean ldcVipSwitch;

    @DAttribute
    private volatile boolean cityVipSwitch;

    public DynamicLdcSwitchResource(String appName) {
        Config config = new Config();
        config.setId("com.alipay.zoneclient.ldc.switch." + appName);
        config.setAppName(appName);
        DRMClient.getInstance().register(this, config);
    }

    public boolean ifLdcVipSwitch() {
        return ldcVipSwitch;
    }

    public void setLdcVipSwitch(boolean ldcVipSwitch) {
        this.ldcVipSwitch = ldcVipSwitch;
    }

    public boolean ifCityVipSwitch() {
        return cityVipSwitch;
    }

    public void setCityVipSwitch(boolean cityVipSwitch) {
        this.cityVipSwitch = cityVipSwitch;
    }
}
