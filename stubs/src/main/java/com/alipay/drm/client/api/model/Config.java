/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client.api.model;

/** Where a resource is registered: its id (when the class does not name one), app and region. */
public class Config {
    private String id;
    private String appName;
    private String region;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
