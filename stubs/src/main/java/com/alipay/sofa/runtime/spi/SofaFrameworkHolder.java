/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi;

import com.google.inject.Injector;

/** Where the container keeps the one framework and the Guice injector of the runtime plug-in. */
public class SofaFrameworkHolder {
    public static volatile Injector      injector;
    public static volatile SofaFramework sofaFramework;

    public static void setInjector(Injector injector) {
        SofaFrameworkHolder.injector = injector;
    }

    public static void setSofaFramework(SofaFramework sofaFramework) {
        SofaFrameworkHolder.sofaFramework = sofaFramework;
    }
}
