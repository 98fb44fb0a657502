package com.alipay.sofa.runtime.spring;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Marks the application the beans of a module context belong to; beans pass through unchanged.
 */
public class AppNameAwareBeanPostProcessor implements BeanPostProcessor {
    private final String appName;

    public AppNameAwareBeanPostProcessor(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
