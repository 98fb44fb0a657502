/*
 * Holds the app name from a verification response's identity object, read through the appname
 * property.
 */
package com.alipay.sofa.rpc.model.provider.mist;

public class Identity {

    private String appname;

    public String getAppname() {
        return appname;
    }

    public Identity setAppname(String appname) {
        this.appname = appname;
        return this;
    }
}
