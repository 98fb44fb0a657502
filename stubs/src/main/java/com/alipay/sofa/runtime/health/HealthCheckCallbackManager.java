/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.health;

import com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The health-check callbacks each application's beans registered. */
public class HealthCheckCallbackManager {
    private static final Map<String, List<HealthCheckCallback>>                       HEALTH = new ConcurrentHashMap<String, List<HealthCheckCallback>>();
    private static final Map<String, List<EagerActivateComponentHealthCheckCallback>> EAGER  = new ConcurrentHashMap<String, List<EagerActivateComponentHealthCheckCallback>>();
    private static final Map<String, List<LazyActivateComponentHealthCheckCallback>>  LAZY   = new ConcurrentHashMap<String, List<LazyActivateComponentHealthCheckCallback>>();
    private static final Map<String, List<AfterHealthCheckCallback>>                  AFTER  = new ConcurrentHashMap<String, List<AfterHealthCheckCallback>>();

    private static <T> List<T> list(Map<String, List<T>> map, String appName) {
        synchronized (map) {
            List<T> list = map.get(appName);
            if (list == null) {
                list = new CopyOnWriteArrayList<T>();
                map.put(appName, list);
            }
            return list;
        }
    }

    public static void addHealthCallback(String appName, HealthCheckCallback callback) {
        list(HEALTH, appName).add(callback);
    }

    public static void addEagerActivateComponentHealthCheckCallback(String appName,
                                                                    EagerActivateComponentHealthCheckCallback callback) {
        list(EAGER, appName).add(callback);
    }

    public static void addLazyActivateComponentHealthCheckCallback(String appName,
                                                                   LazyActivateComponentHealthCheckCallback callback) {
        list(LAZY, appName).add(callback);
    }

    public static void addAfterHealthCheckCallback(String appName, AfterHealthCheckCallback callback) {
        list(AFTER, appName).add(callback);
    }

    public static List<HealthCheckCallback> getHealthCallbacks(String appName) {
        return list(HEALTH, appName);
    }

    public static List<EagerActivateComponentHealthCheckCallback> getEagerActivateComponentHealthCheckCallbacks(String appName) {
        return list(EAGER, appName);
    }

    public static List<LazyActivateComponentHealthCheckCallback> getLazyActivateComponentHealthCheckCallbacks(String appName) {
        return list(LAZY, appName);
    }

    public static List<AfterHealthCheckCallback> getAfterHealthCheckCallbacks(String appName) {
        return list(AFTER, appName);
    }

    public static void removeApp(String appName) {
        HEALTH.remove(appName);
        EAGER.remove(appName);
        LAZY.remove(appName);
        AFTER.remove(appName);
    }
}
