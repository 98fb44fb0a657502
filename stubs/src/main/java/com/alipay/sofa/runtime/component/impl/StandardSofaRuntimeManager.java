/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.component.impl;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.event.SynchronizedSofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The runtime of one application: its context, components, listeners and lifecycle flags. */
public class StandardSofaRuntimeManager implements SofaRuntimeManager {
    private final String                         appName;
    private final ClassLoader                    appClassLoader;
    private final AppConfiguration               appConfiguration;
    private final ClientFactoryInternal          clientFactory;
    private final ComponentManager               componentManager;
    private final List<SofaRuntimeEventListener> listeners;
    private final SofaRuntimeContext             sofaRuntimeContext;
    private final List<LazyActivateBean>         lazyActivateBeans   = new CopyOnWriteArrayList<LazyActivateBean>();
    private final List<Runnable>                 startupCallbacks    = new CopyOnWriteArrayList<Runnable>();
    private final List<Runnable>                 shutdownCallbacks   = new CopyOnWriteArrayList<Runnable>();
    private final Map<DynamicLogName, DynamicLogger> loggers         = new ConcurrentHashMap<DynamicLogName, DynamicLogger>();
    private volatile boolean                     healthCheckPassed;
    private volatile boolean                     pipelineFinished;
    private volatile boolean                     shutdownCallbacksRun;

    public StandardSofaRuntimeManager(String appName, ClassLoader appClassLoader,
                                      AppConfiguration appConfiguration,
                                      ClientFactoryInternal clientFactory,
                                      List<SofaRuntimeEventListener> listeners) {
        this.appName = appName;
        this.appClassLoader = appClassLoader;
        this.appConfiguration = appConfiguration;
        this.clientFactory = clientFactory;
        this.componentManager = new ComponentManagerImpl(clientFactory);
        this.listeners = new ArrayList<SofaRuntimeEventListener>(listeners);
        Collections.sort(this.listeners, new Comparator<SofaRuntimeEventListener>() {
            @Override
            public int compare(SofaRuntimeEventListener o1, SofaRuntimeEventListener o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        this.sofaRuntimeContext = new Context();
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }

    @Override
    public SofaRuntimeContext getSofaRuntimeContext() {
        return sofaRuntimeContext;
    }

    @Override
    public ComponentManager getComponentManager() {
        return componentManager;
    }

    @Override
    public void sendEvent(SofaRuntimeEvent event) {
        for (SofaRuntimeEventListener listener : listeners) {
            if (!listener.support(event)) {
                continue;
            }
            if (listener instanceof SynchronizedSofaRuntimeEventListener) {
                synchronized (listener) {
                    listener.handleEvent(event);
                }
            } else {
                listener.handleEvent(event);
            }
        }
    }

    @Override
    public List<SofaRuntimeEventListener> getSofaRuntimeEventListeners() {
        return listeners;
    }

    @Override
    public void handleDeployCompletion() {
        SofaLogger.DEFAULT_LOG.info(appName + " deploy completed");
    }

    @Override
    public void notifyFrameworkCompletion() {
        for (Runnable callback : startupCallbacks) {
            callback.run();
        }
        sendEvent(new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED,
            sofaRuntimeContext));
    }

    @Override
    public void startupHealthCheckPassed() {
        healthCheckPassed = true;
    }

    @Override
    public boolean isStartupHealthCheckPassed() {
        return healthCheckPassed;
    }

    @Override
    public void finishPipeline() {
        pipelineFinished = true;
    }

    @Override
    public boolean isPipelineFinished() {
        return pipelineFinished;
    }

    @Override
    public void registerLazyActivateBean(LazyActivateBean lazyActivateBean) {
        lazyActivateBeans.add(lazyActivateBean);
    }

    @Override
    public List<LazyActivateBean> getLazyActivateBeans() {
        return lazyActivateBeans;
    }

    @Override
    public void addApplicationStartupCallback(Runnable callback) {
        startupCallbacks.add(callback);
    }

    @Override
    public void addApplicationShutdownCallback(Runnable callback) {
        shutdownCallbacks.add(callback);
    }

    @Override
    public synchronized void executeApplicationShutdownCallback() {
        if (shutdownCallbacksRun) {
            return;
        }
        shutdownCallbacksRun = true;
        for (Runnable callback : shutdownCallbacks) {
            try {
                callback.run();
            } catch (Throwable e) {
                SofaLogger.DEFAULT_LOG.error(appName + " shutdown callback failed", e);
            }
        }
    }

    @Override
    public void shutdown() {
        executeApplicationShutdownCallback();
        sendEvent(new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STOPPED,
            sofaRuntimeContext));
        componentManager.shutdown();
    }

    private class Context implements SofaRuntimeContext {
        @Override
        public String getAppName() {
            return appName;
        }

        @Override
        public ClassLoader getAppClassLoader() {
            return appClassLoader;
        }

        @Override
        public AppConfiguration getAppConfiguration() {
            return appConfiguration;
        }

        @Override
        public ClientFactory getClientFactory() {
            return clientFactory;
        }

        @Override
        public ComponentManager getComponentManager() {
            return componentManager;
        }

        @Override
        public SofaRuntimeManager getSofaRuntimeManager() {
            return StandardSofaRuntimeManager.this;
        }

        @Override
        public boolean isDynamicModule() {
            return false;
        }

        @Override
        public DynamicLogger getDynamicLogger(DynamicLogName logName) {
            DynamicLogger logger = loggers.get(logName);
            if (logger == null) {
                logger = new DynamicLogger(appName, logName);
                loggers.put(logName, logger);
            }
            return logger;
        }
    }
}
