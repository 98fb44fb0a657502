/*
 * Starts the security plugin as an OSGi bundle activator. When security mode is on, it loads the
 * app identity from the conf/app_identity file under the user's home directory, then registers
 * SecurityInitListener as a runtime event listener. While it does this, it swaps the thread
 * context class loader to the bundle's own loader.
 */
package com.alipay.sofa.security.activator;

import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.security.SecurityInitListener;
import com.alipay.sofa.security.SecuritySingleton;
import com.alipay.sofa.security.SecurityUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SecurityActivator implements BundleActivator {
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        if (!SecurityUtils.isSecurityMode()) {
            System.out.println("Security Plugin not started.");

            return;
        }

        ClassLoader previousTccl = Thread.currentThread().getContextClassLoader();
        try {
            // Lookups made inside init through the context class loader resolve against this
            // bundle's loader; the previous loader is restored in finally, even on failure.
            Thread.currentThread().setContextClassLoader(SecurityActivator.class.getClassLoader());
            // Falls back to /home/admin when the user.home property is absent.
            String homePath = System.getProperty("user.home", "/home/admin");
            try {
                SecuritySingleton.INSTANCE.init(homePath + "/conf/app_identity");
            } catch (Throwable t) {
                System.err.println(homePath + "/conf/app_identity init failed!");
                throw new RuntimeException(homePath + "/conf/app_identity init failed!");
            }

            System.out.println("Security Plugin app identity init succeeded!!!");
            // The listener is registered only after the identity loads, so it never handles
            // runtime events without one.
            bundleContext.registerService(SofaRuntimeEventListener.class,
                new SecurityInitListener(), null);

            System.out.println("Security Plugin init succeeded!!!");
        } finally {
            Thread.currentThread().setContextClassLoader(previousTccl);
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }
}
