/* Stand-in for the zone route client's settings: the application, the zone-management URL and the local zone. */
package com.alipay.routeclient;

public class RouteStrategyConfig {

    private String appName;

    private String zonemngUrl;

    private String defaultLocalZone;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getZonemngUrl() {
        return zonemngUrl;
    }

    public void setZonemngUrl(String zonemngUrl) {
        this.zonemngUrl = zonemngUrl;
    }

    public String getDefaultLocalZone() {
        return defaultLocalZone;
    }

    public void setDefaultLocalZone(String defaultLocalZone) {
        this.defaultLocalZone = defaultLocalZone;
    }
}
