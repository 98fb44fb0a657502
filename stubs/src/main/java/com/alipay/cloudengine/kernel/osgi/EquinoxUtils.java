/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class loader of an application bundle: the jars of its Modules-Classpath header over the
 * bundle's own loader (the framework does not read that header).
 */
public class EquinoxUtils {
    private static final Map<Bundle, ClassLoader> LOADERS = new ConcurrentHashMap<Bundle, ClassLoader>();

    public static ClassLoader getBundleClassLoader(Bundle bundle) {
        ClassLoader loader = LOADERS.get(bundle);
        if (loader != null) {
            return loader;
        }
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        ClassLoader parent = wiring == null ? null : wiring.getClassLoader();
        if (parent == null) {
            throw new IllegalStateException("bundle " + bundle.getSymbolicName() + " is not resolved");
        }
        String classpath = bundle.getHeaders().get("Modules-Classpath");
        List<URL> urls = new ArrayList<URL>();
        if (classpath != null) {
            for (String path : classpath.split(",")) {
                if (path.trim().length() > 0) {
                    try {
                        urls.add(new File(path.trim()).toURI().toURL());
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(path, e);
                    }
                }
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
        LOADERS.put(bundle, loader);
        return loader;
    }

    public static void release(Bundle bundle) {
        LOADERS.remove(bundle);
    }
}
