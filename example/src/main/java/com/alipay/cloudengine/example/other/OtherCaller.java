package com.alipay.cloudengine.example.other;

import com.alipay.cloudengine.kernel.spi.work.ApplicationNameAware;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;

/**
 * Calls the service through the application's TR reference once every application has started
 * (lazy beans are activated after the last application-started event).
 */
public class OtherCaller implements LazyActivateBean, ApplicationNameAware {
    private OtherService otherService;
    private String       appName;

    public void setOtherService(OtherService otherService) {
        this.otherService = otherService;
    }

    public OtherService getOtherService() {
        return otherService;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void activate() {
        System.out.println(appName + " tr reference says: " + otherService.hello(appName));
    }
}
