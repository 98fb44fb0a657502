/* Stand-in for the RPC core's bridge to the runtime: application class loaders and properties, framework
 * properties, and RpcEvents handed to the RpcEventListeners bound in the RPC injector. */
package com.alipay.sofa.rpc.core.runtime;

import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.event.RpcEventListener;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SofaRuntimeAdapter {

    private static final Map<String, ClassLoader> SERVICE_CLASS_LOADERS = new ConcurrentHashMap<String, ClassLoader>();

    public static SofaFramework getFramework() {
        return SofaFrameworkHolder.sofaFramework;
    }

    public static SofaFramework getSofaFramework() {
        return SofaFrameworkHolder.sofaFramework;
    }

    private static SofaRuntimeContext context(String appName) {
        SofaFramework framework = getFramework();
        return framework == null || appName == null ? null : framework.getSofaRuntimeContext(appName);
    }

    public static AppConfiguration getAppConfiguration(String appName) {
        SofaRuntimeContext context = context(appName);
        return context == null ? null : context.getAppConfiguration();
    }

    public static ClassLoader getAppClassLoader(String appName, ClassLoader defaultClassLoader) {
        SofaRuntimeContext context = context(appName);
        ClassLoader loader = context == null ? null : context.getAppClassLoader();
        return loader == null ? defaultClassLoader : loader;
    }

    /** the class loader of the application that publishes a service, as registered when it was exported */
    public static ClassLoader getAppClassLoaderByService(String serviceName) {
        ClassLoader loader = serviceName == null ? null : SERVICE_CLASS_LOADERS.get(serviceName);
        return loader == null ? Thread.currentThread().getContextClassLoader() : loader;
    }

    public static void registerAppClassLoaderByService(String serviceName, ClassLoader loader) {
        if (serviceName != null && loader != null) {
            SERVICE_CLASS_LOADERS.put(serviceName, loader);
        }
    }

    public static String getAppProperty(String appName, String key, String defaultValue) {
        AppConfiguration configuration = getAppConfiguration(appName);
        String value = configuration == null ? null : configuration.getPropertyValue(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** the current key first, then the deprecated one */
    public static String getAppProperty(String appName, String oldKey, String newKey, String defaultValue) {
        String value = getAppProperty(appName, newKey, null);
        return value != null ? value : getAppProperty(appName, oldKey, defaultValue);
    }

    public static String getFrameworkProperty(String key, String defaultValue) {
        SofaFramework framework = getFramework();
        SofaFrameworkConfiguration configuration = framework == null ? null : framework
            .getSofaFrameworkConfiguration();
        String value = configuration == null ? null : configuration.getConfig(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static void postEvent(RpcEvent event) {
        Set<RpcEventListener> bound;
        try {
            bound = GuiceSingleton.getGuice().getInstance(Key.get(new TypeLiteral<Set<RpcEventListener>>() {
            }));
        } catch (RuntimeException e) {
            return;
        }
        List<RpcEventListener> listeners = new ArrayList<RpcEventListener>(bound);
        Collections.sort(listeners, new Comparator<RpcEventListener>() {
            @Override
            public int compare(RpcEventListener o1, RpcEventListener o2) {
                return Integer.compare(o1.order(), o2.order());
            }
        });
        for (RpcEventListener listener : listeners) {
            if (listener.support(event)) {
                listener.handleEvent(event);
            }
        }
    }
}
