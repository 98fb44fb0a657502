/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.osgi;

import org.osgi.framework.BundleContext;

import java.util.List;

/**
 * The plug-in services meant for one application: those registered with no "appName" property
 * and those registered for that application.
 */
public class CEPluginServiceUtils {
    public static final String APP_NAME_PROPERTY = "appName";

    public static <T> List<OsgiServiceHolder<T>> getServices(BundleContext context, Class<T> clazz,
                                                             String appName) {
        String filter = appName == null ? null : "(|(!(" + APP_NAME_PROPERTY + "=*))("
                                                 + APP_NAME_PROPERTY + "=" + appName + "))";
        return OsgiFrameworkUtils.getServices(context, clazz, filter);
    }
}
