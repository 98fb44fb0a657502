/*
 * Looks up every OSGi service of a given type through the shared bundleContext and returns the
 * service objects in a fresh list.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class CEServiceAdapter {
    public static BundleContext bundleContext;

    public static <T> List<T> getServices(Class<T> clazz) {
        if (bundleContext == null) {
            // Before RpcActivator.start sets the context, callers get an empty list rather than an
            // error.
            return new ArrayList<T>();
        }
        List<T> bindingAdapters = new ArrayList<T>();

        List<OsgiServiceHolder<T>> bindingAdapterHolders = OsgiFrameworkUtils.getServices(
            bundleContext, clazz);
        for (OsgiServiceHolder<T> bindingAdapterHolder : bindingAdapterHolders) {
            T bindingAdapter = bindingAdapterHolder.getService();
            // Holders whose service is gone are skipped, so the result may be shorter than the
            // holder list.
            if (bindingAdapter != null) {
                bindingAdapters.add(bindingAdapter);
            }
        }
        return bindingAdapters;
    }
}
