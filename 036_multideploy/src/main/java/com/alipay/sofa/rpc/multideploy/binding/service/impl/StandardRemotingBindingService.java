/*
 * Maps each application name to its own StandardApplicationRemotingBinding. An entry is created on
 * the application's first consumer or provider registration, and every call is delegated to it.
 * The handler reads the names and per-application state from here, and after unbinding calls
 * removeApplicationRemotingBinding. Unregistering for an unknown application does nothing.
 */
package com.alipay.sofa.rpc.multideploy.binding.service.impl;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.service.ApplicationRemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingService;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Singleton
public class StandardRemotingBindingService implements RemotingBindingService {

    /**
     * Only StandardApplicationRemotingBinding instances are put here, which is why the cast in
     * getApplicationRemotingBinding holds.
     */
    private ConcurrentMap<String, RemotingBindingService> appBindings = new ConcurrentHashMap<String, RemotingBindingService>();

    @Override
    public void registerConsumer(String appName, String uniqueName, String version,
                                 RemotingBinding binding, ServiceMetadata metadata) {
        // If two threads race here, both may build an instance, but putIfAbsent keeps the first.
        // The get that follows returns that stored one, so both register into the same state.
        if (!appBindings.containsKey(appName)) {
            RemotingBindingService app = new StandardApplicationRemotingBinding(appName);
            appBindings.putIfAbsent(appName, app);
        }
        appBindings.get(appName).registerConsumer(appName, uniqueName, version, binding, metadata);
    }

    @Override
    public void registerProvider(String appName, String uniqueName, Class<?> javaClass,
                                 String version, Object target) {
        if (!appBindings.containsKey(appName)) {
            RemotingBindingService app = new StandardApplicationRemotingBinding(appName);
            appBindings.putIfAbsent(appName, app);
        }
        appBindings.get(appName).registerProvider(appName, uniqueName, javaClass, version, target);
    }

    @Override
    public void unregisterProvider(String appName, String uniqueName, String version, Object target) {
        // An application's bindings are dropped when it stops, before its services and references
        // are unregistered; nothing is left to remove then.
        RemotingBindingService app = appBindings.get(appName);
        if (app != null) {
            app.unregisterProvider(appName, uniqueName, version, target);
        }
    }

    @Override
    public void unregisterConsumer(String appName, String uniqueName, String version,
                                   ServiceMetadata metadata) {
        RemotingBindingService app = appBindings.get(appName);
        if (app != null) {
            app.unregisterConsumer(appName, uniqueName, version, metadata);
        }
    }

    /**
     * Returns the map's live key-set view. Applications added or removed while the handler
     * iterates may or may not appear, and the iteration never throws
     * ConcurrentModificationException.
     */
    public Set<String> getAllApplicationNames() {
        return appBindings.keySet();
    }

    /**
     * Null for an application that is not registered or has already been removed.
     */
    public ApplicationRemotingBinding getApplicationRemotingBinding(String appName) {
        return (ApplicationRemotingBinding) appBindings.get(appName);
    }

    public void removeApplicationRemotingBinding(String appName) {
        appBindings.remove(appName);
    }

}
