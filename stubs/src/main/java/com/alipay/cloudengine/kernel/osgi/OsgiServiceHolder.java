/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** A service found in the framework, fetched when asked for. */
public class OsgiServiceHolder<T> {
    private final BundleContext       context;
    private final ServiceReference<?> reference;

    public OsgiServiceHolder(BundleContext context, ServiceReference<?> reference) {
        this.context = context;
        this.reference = reference;
    }

    @SuppressWarnings("unchecked")
    public T getService() {
        return (T) context.getService(reference);
    }

    public ServiceReference<?> getServiceReference() {
        return reference;
    }
}
