/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime;

import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the runtime manager of every deployed application. */
public class SofaFrameworkImpl implements SofaFrameworkInternal {
    private final Map<String, SofaRuntimeManager> managers = new ConcurrentHashMap<String, SofaRuntimeManager>();
    private SofaFrameworkConfiguration            configuration;
    private volatile boolean                      started;

    @Override
    public void init(SofaFrameworkConfiguration configuration) {
        this.configuration = configuration;
        this.started = true;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void stop() {
        for (SofaRuntimeManager manager : new ArrayList<SofaRuntimeManager>(managers.values())) {
            try {
                manager.shutdown();
            } catch (Throwable e) {
                SofaLogger.DEFAULT_LOG.error("shutdown " + manager.getAppName() + " failed", e);
            }
        }
        managers.clear();
        started = false;
    }

    @Override
    public void registerSofaRuntimeManager(SofaRuntimeManager sofaRuntimeManager) {
        managers.put(sofaRuntimeManager.getAppName(), sofaRuntimeManager);
    }

    @Override
    public void postEvent(SofaRuntimeEvent event) {
        SofaRuntimeManager manager = event.getSofaRuntimeContext() == null ? null : managers
            .get(event.getSofaRuntimeContext().getAppName());
        if (manager != null) {
            manager.sendEvent(event);
        }
    }

    @Override
    public void executeApplicationShutdownCallback() {
        for (SofaRuntimeManager manager : managers.values()) {
            manager.executeApplicationShutdownCallback();
        }
    }

    @Override
    public SofaRuntimeManager getSofaRuntimeManager(String appName) {
        return appName == null ? null : managers.get(appName);
    }

    @Override
    public SofaRuntimeContext getSofaRuntimeContext(String appName) {
        SofaRuntimeManager manager = getSofaRuntimeManager(appName);
        return manager == null ? null : manager.getSofaRuntimeContext();
    }

    @Override
    public void removeSofaRuntimeManager(String appName) {
        managers.remove(appName);
    }

    @Override
    public Set<String> getSofaFrameworkAppNames() {
        return managers.keySet();
    }

    @Override
    public Collection<SofaRuntimeManager> getSofaRuntimeManagers() {
        return managers.values();
    }

    @Override
    public SofaFrameworkConfiguration getSofaFrameworkConfiguration() {
        return configuration;
    }
}
