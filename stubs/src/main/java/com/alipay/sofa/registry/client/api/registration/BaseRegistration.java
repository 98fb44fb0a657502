/* Stand-in for the registry client's registration base: data id, group and application. */
package com.alipay.sofa.registry.client.api.registration;

public abstract class BaseRegistration {

    protected String dataId;

    protected String group;

    protected String appName;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
