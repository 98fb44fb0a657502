/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import java.util.ArrayList;
import java.util.List;

public class OsgiFrameworkUtils {
    /** The holder of the best-ranked service of the type, or null when there is none. */
    @SuppressWarnings({ "rawtypes" })
    public static OsgiServiceHolder getService(BundleContext context, Class<?> clazz) {
        ServiceReference<?> reference = context.getServiceReference(clazz.getName());
        return reference == null ? null : new OsgiServiceHolder<Object>(context, reference);
    }

    public static <T> List<OsgiServiceHolder<T>> getServices(BundleContext context, Class<T> clazz) {
        return getServices(context, clazz, null);
    }

    static <T> List<OsgiServiceHolder<T>> getServices(BundleContext context, Class<T> clazz, String filter) {
        List<OsgiServiceHolder<T>> result = new ArrayList<OsgiServiceHolder<T>>();
        try {
            ServiceReference<?>[] references = context.getServiceReferences(clazz.getName(), filter);
            if (references != null) {
                java.util.Arrays.sort(references);
                for (int i = references.length - 1; i >= 0; i--) {
                    result.add(new OsgiServiceHolder<T>(context, references[i]));
                }
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(filter, e);
        }
        return result;
    }
}
