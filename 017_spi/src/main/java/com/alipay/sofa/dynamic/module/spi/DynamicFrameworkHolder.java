/*
 * Process-wide static slots for the dynamic framework and an injector. The fields are public and
 * the setters assign without locking or null checks, so whoever calls last wins.
 */
package com.alipay.sofa.dynamic.module.spi;

import com.alipay.sofa.dynamic.module.spi.framework.DynamicFramework;
import com.google.inject.Injector;

/**
 * Singleton Holder for Dynamic Framework and injector
 *
 */
public class DynamicFrameworkHolder {
    public static DynamicFramework dynamicFramework;
    public static Injector         injector;

    public static void setDynamicFramework(DynamicFramework dynamicFramework) {
        DynamicFrameworkHolder.dynamicFramework = dynamicFramework;
    }

    public static void setInjector(Injector injector) {
        DynamicFrameworkHolder.injector = injector;
    }

}
