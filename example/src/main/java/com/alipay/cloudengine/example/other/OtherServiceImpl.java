/*
 * Answers hello with a greeting that contains both the caller's name and the application name
 * injected by the container, and threadName reports the thread that runs the call.
 */
package com.alipay.cloudengine.example.other;

import com.alipay.cloudengine.kernel.spi.work.ApplicationNameAware;

/** Answers with the name of the application it runs in. */
public class OtherServiceImpl implements OtherService, ApplicationNameAware {
    private String appName;

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public String hello(String name) {
        // appName stays null until setAppName runs, so an earlier call yields "Hello from null,
        // ...".
        return "Hello from " + appName + ", " + name;
    }

    @Override
    public String threadName() {
        return Thread.currentThread().getName();
    }
}
