/*
 * Boots the runtime when its OSGi bundle starts and stops it when the bundle stops. start runs in
 * a fixed order: it loads properties from the classpath, fills in a default logging root,
 * publishes logging settings as system properties, builds the Guice injector on a background
 * thread, and installs a new SofaFrameworkImpl into SofaFrameworkHolder. Only then does it
 * register the artifact factory, assembly, app-name provider and console command providers, which
 * use that framework. It also starts a JVM monitor and registers an event handler that runs the
 * application shutdown callbacks when the shutdown event arrives. The bundle context is kept in a
 * public static field so other classes can reach it.
 */
package com.alipay.sofa.runtime.ce.integration.activator;

import com.alipay.cloudengine.kernel.console.command.provider.DefaultAppNameProvider;
import com.alipay.cloudengine.kernel.deployer.core.Assembly;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifactFactory;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.sofa.runtime.SofaFrameworkImpl;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.ce.integration.artifact.AceInstallArtifactFactory;
import com.alipay.sofa.runtime.ce.integration.command.ReferenceCommandProvider;
import com.alipay.sofa.runtime.ce.integration.command.ServiceCommandProvider;
import com.alipay.sofa.runtime.ce.integration.command.SofaCommandProvider;
import com.alipay.sofa.runtime.ce.integration.command.SofaDefaultAppNameProvider;
import com.alipay.sofa.runtime.ce.integration.command.SpringContextCommandProvider;
import com.alipay.sofa.runtime.ce.integration.guice.IntegrationModule;
import com.alipay.sofa.runtime.ce.integration.monitor.JvmMonitor;
import com.alipay.sofa.runtime.ce.integration.stage.AceAssembly;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.AsyncInjector;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfigurationImpl;
import com.alipay.sofa.runtime.utils.FileUtils;
import com.alipay.sofa.runtime.utils.GuiceBuilder;
import com.alipay.sofa.runtime.utils.SingleThreadPoolExecutor;
import com.google.common.base.Strings;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SofaActivator implements BundleActivator {
    /**
     * Event Admin topic that the shutdown handler is registered for; the handler also compares
     * each received topic against it.
     */
    private static final String SHUTDOWN_EVENT = "com/alipay/cloudengine/kernel/lifecycle/shutdown";
    /**
     * Assigned as the very first step of start, so code that runs during the later steps can
     * already reach the context.
     */
    public static BundleContext sofaPluginBundleContext;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        sofaPluginBundleContext = bundleContext;
        // 0.环境配置
        SofaFrameworkConfiguration sofaFrameworkConfiguration = setUpSofaFrameworkConfig();
        // Needs the loggingRoot that the previous call filled in; if getConfig returns null for
        // frameworkName or sofaEncoding, System.setProperty throws NullPointerException and start
        // aborts here.
        configureSofaLoggers(sofaFrameworkConfiguration);

        // 1.初始化SofaFramework
        setupSofaFrameworkInjector(sofaFrameworkConfiguration);

        // 2.注册服务
        registerServices(bundleContext);

        // Reads the framework from the holder, so this call must stay after
        // setupSofaFrameworkInjector has installed it.
        registerCommandProviders(bundleContext, SofaFrameworkHolder.sofaFramework);

        startJvmMonitor();

        EventHandler shutdownEventHandler = new ShutdownEventHandler();
        Dictionary<String, String> serviceProperties = new Hashtable<>();
        // Limits delivery to the shutdown topic.
        serviceProperties.put("event.topics", SHUTDOWN_EVENT);
        bundleContext.registerService(EventHandler.class.getName(), shutdownEventHandler,
            serviceProperties);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Relies on start having put a SofaFrameworkInternal in the holder; the isStarted check
        // keeps stop from being called on a framework that never started.
        SofaFrameworkInternal sofaFrameworkInternal = (SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework;
        if (sofaFrameworkInternal.isStarted()) {
            sofaFrameworkInternal.stop();
        }
    }

    /**
     * Protected so a subclass can supply another injector; it runs on the single createGuice
     * worker thread, not on the thread that calls start.
     */
    protected Injector createGuiceInjector() {
        return GuiceBuilder.build(this.getClass().getClassLoader(), new Module[] { new IntegrationModule() });
    }

    private void setupSofaFrameworkInjector(SofaFrameworkConfiguration sofaFrameworkConfiguration) {
        ThreadPoolExecutor executor = new SingleThreadPoolExecutor("createGuice");
        // The injector is built on a worker thread while start goes on; wrapping the Future in an
        // AsyncInjector gives the holder an injector object before the build has finished.
        SofaFrameworkHolder.setInjector(new AsyncInjector(executor.submit(new Callable<Injector>() {
            public Injector call() throws Exception {
                return createGuiceInjector();
            }
        })));
        // shutdown lets the one submitted build finish and then ends the worker thread; no further
        // tasks are accepted.
        executor.shutdown();

        // The framework is created and initialized only after the injector has been set, so the
        // holder already holds an injector when init runs.
        SofaFrameworkHolder.setSofaFramework(new SofaFrameworkImpl());
        ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework)
            .init(sofaFrameworkConfiguration);
    }

    /**
     * Publishes the deployment hooks as OSGi services with no service properties.
     */
    private void registerServices(BundleContext bundleContext) {
        bundleContext.registerService(InstallArtifactFactory.class,
            new AceInstallArtifactFactory(bundleContext), null);

        bundleContext.registerService(Assembly.class, new AceAssembly(bundleContext),
            null);

        bundleContext.registerService(DefaultAppNameProvider.class,
                new SofaDefaultAppNameProvider(), null);
    }

    /** sofa framework 容器配置 */
    public SofaFrameworkConfiguration setUpSofaFrameworkConfig() {
        Map<String, String> unprocessedConfig = loadSofaFrameworkConfig();

        String loggingRoot = unprocessedConfig.get("loggingRoot");
        // An absent or empty loggingRoot defaults to the user home plus logs, with backslashes
        // turned into forward slashes; for example, a home of C:\home\app gives C:/home/app/logs.
        if (Strings.isNullOrEmpty(loggingRoot)) {
            loggingRoot = FileUtils.getUserHome() + File.separator + "logs";
            loggingRoot = loggingRoot.replace('\\', '/');
        }
        // Written back even when it is unchanged, so the configuration built next always holds a
        // non-empty loggingRoot.
        unprocessedConfig.put("loggingRoot", loggingRoot);

        SofaFrameworkConfiguration sofaFrameworkConfiguration = new SofaFrameworkConfigurationImpl(
            unprocessedConfig);
        return sofaFrameworkConfiguration;
    }

    /** sofa framework 配置文件地址 */
    protected Map<String, String> loadSofaFrameworkConfig() {
        // Resolved through this class's loader; if the resource is absent, the stream is null and
        // reading it ends in the RuntimeException that loadConfig throws.
        InputStream inputStream = this.getClass().getClassLoader()
            .getResourceAsStream("config/sofa-framework.properties");

        return loadConfig(inputStream);
    }

    /**
     * Copies the properties into a plain String map and closes the stream afterwards; an
     * IOException is rethrown unchecked, which aborts start.
     */
    protected Map<String, String> loadConfig(InputStream inputStream) {
        Map<String, String> config = new HashMap<String, String>();

        Properties props = new Properties();
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            props.load(bufferedInputStream);
        } catch (IOException e) {
            throw new RuntimeException("loadConfig got a IOException", e);
        }

        // Properties keys and values are typed as Object, so each one is converted with toString;
        // a key that appears twice in the file has already been resolved to its last value by
        // load.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            config.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return config;
    }

    /**
     * Publishes the logging settings as JVM-wide system properties, then touches the default
     * logger on a separate init-sofa-log thread so that its first use and the success message do
     * not block start.
     */
    public void configureSofaLoggers(SofaFrameworkConfiguration sofaFrameworkConfiguration)
        throws IOException {
        String loggingRoot = sofaFrameworkConfiguration.getConfig("loggingRoot");
        String frameworkName = sofaFrameworkConfiguration.getConfig("frameworkName");

        System.setProperty("loggingRoot", loggingRoot);
        System.setProperty("frameworkName", frameworkName);
        System.setProperty("sofaEncoding", sofaFrameworkConfiguration.getConfig("sofaEncoding"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                SofaLogger.DEFAULT_LOG.info("sofa log init success.");
            }
        }, "init-sofa-log").start();
    }

    private void startJvmMonitor() throws Exception {
        JvmMonitor jvmMonitor = new JvmMonitor();
        jvmMonitor.start();
    }

    /**
     * 注册命令提供者
     * 
     * @param bundleContext 上下文
     * @param sofaFramework 容器
     */
    protected void registerCommandProviders(BundleContext bundleContext, SofaFramework sofaFramework) {
        // All four providers share the same framework instance, and each is registered under
        // CECommandProvider with no properties.
        bundleContext.registerService(CECommandProvider.class,
            new SofaCommandProvider(sofaFramework), null);
        bundleContext.registerService(CECommandProvider.class,
            new ReferenceCommandProvider(sofaFramework), null);
        bundleContext.registerService(CECommandProvider.class,
            new ServiceCommandProvider(sofaFramework), null);
        bundleContext.registerService(CECommandProvider.class,
            new SpringContextCommandProvider(sofaFramework), null);
    }

    /**
     * Event handler for shutdown events.
     */
    class ShutdownEventHandler implements EventHandler {

        @Override
        public void handleEvent(Event event) {
            // Only the shutdown topic triggers the callbacks; any other event is ignored.
            if (SHUTDOWN_EVENT.equals(event.getTopic())) {
                // Reads the holder when the event arrives, so it uses whichever framework start
                // installed.
                SofaFrameworkInternal sofaFrameworkInternal = (SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework;
                sofaFrameworkInternal.executeApplicationShutdownCallback();
            }
        }
    }
}
