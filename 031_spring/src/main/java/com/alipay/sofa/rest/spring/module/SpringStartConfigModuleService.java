/*
 * Lazily created process-wide store for the application name. SpringRestGuice reads it when it has
 * to build a bootstrap itself. The name starts as "" and only changes to a non-empty value.
 */
package com.alipay.sofa.rest.spring.module;

import com.google.common.base.Strings;

public class SpringStartConfigModuleService {

    private static volatile SpringStartConfigModuleService springStartConfigModuleServiceInstance = null;

    private String appName                  = "";

    private SpringStartConfigModuleService() {
    }

    public static SpringStartConfigModuleService getSingleton() {
        // Double-checked locking: the outer check skips the lock once the instance exists. The
        // inner check stops two threads from each creating one. The volatile field makes the
        // published instance fully visible to other threads.
        if (springStartConfigModuleServiceInstance == null) {
            synchronized (SpringStartConfigModuleService.class) {
                if (springStartConfigModuleServiceInstance == null) {
                    springStartConfigModuleServiceInstance = new SpringStartConfigModuleService();
                }
            }
        }
        return springStartConfigModuleServiceInstance;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        // A null or empty name is ignored, so setAppName("orders") followed by setAppName("")
        // keeps "orders".
        if (Strings.isNullOrEmpty(appName)) {
            return;
        }

        this.appName = appName;
    }
}
