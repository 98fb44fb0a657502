/* Stand-in for the settings of the VIP resolver client. */
package com.alipay.antvip.client;

public class AntVipConfigure {

    private String appName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
