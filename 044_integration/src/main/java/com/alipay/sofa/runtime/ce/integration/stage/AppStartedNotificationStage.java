/*
 * After a healthy deployment, tells the application's runtime manager that the framework has
 * completed. Lazy components are activated only once every application counted by MultiDeployUtil
 * has reached this point. Each call registers its manager in a shared map and increments a shared
 * counter. The call that brings the counter up to the total activates lazy components for every
 * registered manager, each under its own class loader. While this happens, the thread context
 * class loader is switched to the app's loader through a per-thread stack and restored in finally.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;
import com.alipay.sofa.runtime.utils.TcclRunTemplate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class AppStartedNotificationStage implements PipelineStage {
    /**
     * Per-thread stack of the previous context class loaders, so nested push/pop pairs on one
     * thread restore the loaders in reverse order.
     */
    private final ThreadLocal<BlockingDeque<ClassLoader>> contextClassLoaderStack = new ThreadLocal<BlockingDeque<ClassLoader>>() {
                                                                                      @Override
                                                                                      protected BlockingDeque<ClassLoader> initialValue() {
                                                                                          return new LinkedBlockingDeque<ClassLoader>();
                                                                                      }
                                                                                  };
    /**
     * Counts the applications that have passed the health check and reached this stage. The count
     * is shared by every deployment run through this stage instance.
     */
    private volatile AtomicInteger                eventReceiveCount      = new AtomicInteger(0);
    /**
     * Managers of the apps counted so far, keyed by app name. A later entry with the same name
     * replaces the earlier one.
     */
    private Map<String, SofaRuntimeManager>       sofaRuntimeManagers    = new ConcurrentHashMap<>();

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        // The whole stage is skipped unless the health check stage stored SUCCESS. An unhealthy
        // app is therefore neither notified nor counted toward the total.
        if (!"SUCCESS".equals(installArtifact.getProperty("SOFA_HEALTH_CHECK_RESULT"))) {
            return;
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AppStartedNotificationStage Start +++++++++++++++++");

        String appName = installArtifact.getAppName();
        SofaRuntimeManager sofaRuntimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(appName);
        if (sofaRuntimeManager == null) {
            throw new DeploymentException("Can not find SofaRuntimeManager of app " + appName
                                          + " in SOFA framework.");
        }
        final DynamicLogger startupLogger = sofaRuntimeManager.getSofaRuntimeContext()
            .getDynamicLogger(DynamicLogName.APP_STARTUP_LOG);
        try {
            // The push always adds a stack entry, even for a null loader, so the unconditional pop
            // in finally stays balanced.
            pushThreadContextClassLoader(sofaRuntimeManager.getAppClassLoader());
            sofaRuntimeManager.notifyFrameworkCompletion();

            SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                    + " AppStartedNotificationStage active lazy +++++++++++++++++");

            decideActivateLazyComponents(sofaRuntimeManager, startupLogger);

        } catch (Throwable e) {
            throw new DeploymentException("NotifyFrameworkCompletion or ActivateLazyComponent got error", e);
        } finally {
            popThreadContextClassLoader();
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AppStartedNotificationStage End +++++++++++++++++");

    }

    /**
     * Activates lazy components through the component manager, then runs each LazyActivateBean. A
     * failing bean is logged to the startup log, and the remaining beans still run. The bean list
     * is fetched again from the framework by app name; a null list ends the method.
     */
    private void activateLazyComponents(SofaRuntimeManager sofaRuntimeManager,
                                        DynamicLogger startupLogger) {
        ComponentManager componentManager = sofaRuntimeManager.getComponentManager();

        componentManager.activateLazyComponent();

        List<LazyActivateBean> lazyActivateBeans = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(sofaRuntimeManager.getAppName()).getLazyActivateBeans();

        if (lazyActivateBeans == null) {
            return;
        }
        for (LazyActivateBean lazyActivateBean : lazyActivateBeans) {
            try {
                lazyActivateBean.activate();
            } catch (Throwable e) {
                startupLogger.error(
                    "Error occurred while activating LazyActivateBean(Type: "
                            + lazyActivateBean.getClass() + ")", e);
            }
        }
    }

    /**
     * Saves the current loader before switching, so the matching pop can restore it. A null
     * argument leaves the current loader in place.
     */
    protected void pushThreadContextClassLoader(ClassLoader newContextClassLoader) {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();
        contextClassLoaderStack.get().push(oldContextClassLoader);
        if (newContextClassLoader != null) {
            currentThread.setContextClassLoader(newContextClassLoader);
        }
    }

    /**
     * restore the {@link ClassLoader} in ThreadLocalContextClassLoaderStack to current thread's
     * ContextClassLoader.
     * <p>
     * This method MUST match with the
     * {@link AppStartedNotificationStage#pushThreadContextClassLoader(ClassLoader)}
     */
    protected void popThreadContextClassLoader() {
        Thread currentThread = Thread.currentThread();
        // LinkedBlockingDeque.pop throws NoSuchElementException on an empty stack, so a pop
        // without an earlier push on the same thread fails.
        ClassLoader newContextClassLoader = contextClassLoaderStack.get().pop();
        currentThread.setContextClassLoader(newContextClassLoader);
    }

    /**
     * Example with three applications: the first two calls only log a count of 1 and then 2 of 3.
     * The third call reaches 3, marks all apps started, and activates lazy components for all
     * three registered managers. With a single application, the first call activates at once.
     */
    protected void decideActivateLazyComponents(SofaRuntimeManager sofaRuntimeManager,
                                                final DynamicLogger startupLogger) {
        sofaRuntimeManagers.put(sofaRuntimeManager.getAppName(), sofaRuntimeManager);
        int startedCount = eventReceiveCount.incrementAndGet();
        int totalCount = MultiDeployUtil.getApplicationCount();
        if (startedCount < totalCount) {
            startupLogger.info("App: " + sofaRuntimeManager.getAppName()
                               + "can not active now,because some application has not started yet(App started:"
                               + startedCount + ";App Total Count:" + totalCount + ")");
        } else {
            MultiDeployUtil.setAllAppStarted(true);
            startupLogger
                .info("All application has started, will activate LazyComponents immediately.");
            for (Map.Entry<String, SofaRuntimeManager> entry : sofaRuntimeManagers.entrySet()) {
                final SofaRuntimeManager manager = entry.getValue();
                // Each manager's activation is run through TcclRunTemplate with that manager's own
                // app class loader, not the loader of the app whose deployment completed the
                // count.
                new TcclRunTemplate() {
                    @Override
                    public void doRun() {
                        activateLazyComponents(manager, startupLogger);
                    }
                }.run(manager.getAppClassLoader());

            }
        }
    }
}
