/*
 * Exercises the module framework end to end. Each test compiles a small module from source and
 * packs it into a jar with a manifest, settings, Spring XML and log4j configuration, then installs
 * it from its file URL. Setup replaces the runtime's static injector and builds the framework with
 * a plug-in manager holding two uninstall processors: one that records module names, and an RPC
 * processor whose cache cleaner records class loaders. Teardown stops the framework and restores
 * the injector and system properties. The module reports back through system properties set by its
 * constructors and its close method, which the assertions read.
 */
package com.alipay.sofa.dynamic.module.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.tenant.TenantContainer;
import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.core.service.DefaultPluginServiceManager;
import com.alipay.sofa.dynamic.module.deploy.classloader.ModuleClassLoader;
import com.alipay.sofa.dynamic.module.deploy.runner.AbstractModuleRunner;
import com.alipay.sofa.dynamic.module.spi.DynamicFrameworkHolder;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFrameworkConfiguration;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;
import com.alipay.sofa.rpc.integration.uninstall.RpcUninstallProcessor;
import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A module archive installed from its URL runs its own Spring context on its own class
 * loader, with its logging, its settings and the runtime's service and reference tags; uninstall
 * stops it and runs the uninstall processors; a module with tenant settings runs in a tenant
 * container.
 */
public class DynamicModuleTest {

    /**
     * A fresh directory per test that holds the framework root area, the sources, the compiled
     * classes, demo.jar and module.log.
     */
    @Rule
    public TemporaryFolder           folder    = new TemporaryFolder();

    private StandardDynamicFramework framework;

    /**
     * Filled by the recording uninstall processor. After one uninstall it holds the single entry
     * "demo_1.0.0", the module name and version joined by an underscore.
     */
    private final List<String>       uninstalled = new CopyOnWriteArrayList<String>();

    /**
     * Filled by the remoting cache cleaner bound in setup, which the RPC uninstall processor calls
     * with the module's class loader.
     */
    private final List<Object>       cleared     = new CopyOnWriteArrayList<Object>();

    /**
     * The injector that was in place before the test, kept so teardown can put it back into the
     * static holder.
     */
    private Injector                 hostInjector;

    @Before
    public void startFramework() throws Exception {
        // the host application's runtime, whose binding adapters activate the module's components
        hostInjector = SofaFrameworkHolder.injector;
        // The runtime reads its plug-in service manager from this static injector, so the injector
        // is swapped before the framework starts, and only then.
        SofaFrameworkHolder.injector = Guice.createInjector(binder -> binder.bind(
            PluginServiceManager.class).to(
            com.alipay.sofa.runtime.ce.integration.manager.DefaultPluginServiceManager.class));
        // A null bundle context limits the manager to the two processors registered below.
        DefaultPluginServiceManager plugins = new DefaultPluginServiceManager(null);
        plugins.registerModuleUninstallProcessor(new ModuleUninstallProcessor() {
            @Override
            public void uninstall(String module, Object eventBody) {
                uninstalled.add(module);
            }

            @Override
            public int getOrder() {
                return 0;
            }
        });
        // the RPC plug-in's processor, injected with the transports' cache cleaners
        plugins.registerModuleUninstallProcessor(Guice.createInjector(
            binder -> Multibinder.newSetBinder(binder, RemotingCacheCleaner.class).addBinding()
                .toInstance(cleared::add)).getInstance(RpcUninstallProcessor.class));
        // The framework uses the test's own class loader as the host loader that modules fall back
        // to.
        framework = new StandardDynamicFramework("host", getClass().getClassLoader(), plugins);
        // The root area is the only configuration given, and it points into the temporary folder
        // so each test starts empty.
        framework.start(Collections.singletonMap(
            DynamicFrameworkConfiguration.DYNAMIC_MODULE_ROOT_AREA, folder.newFolder("root")
                .getPath()));
    }

    @After
    public void stopFramework() {
        // Stopping first and then restoring global state keeps one test's module and settings out
        // of the next. The property demo.closed is cleared by the uninstall test itself.
        framework.stop();
        SofaFrameworkHolder.injector = hostInjector;
        System.clearProperty("demo.called");
        System.clearProperty("com.alibaba.tenant.enableMultiTenant");
        System.clearProperty("com.alibaba.tenant.enableHeapThrottling");
    }

    /** demo.jar: a greeter bean of the module's own class, its settings and its logging. */
    private String buildModule(boolean tenant) throws Exception {
        // Each call creates the folders src and classes anew, so buildModule runs once per test.
        File src = folder.newFolder("src");
        File classes = folder.newFolder("classes");
        File greeter = new File(src, "Greeter.java");
        File greeting = new File(src, "Greeting.java");
        File caller = new File(src, "Caller.java");
        Files.write(greeting.toPath(), "package demo; public interface Greeting { String greet(); }"
            .getBytes(StandardCharsets.UTF_8));
        Files.write(caller.toPath(), ("package demo; public class Caller { public Caller(Greeting g)"
                                      + " { System.setProperty(\"demo.called\", g.greet()); } }")
            .getBytes(StandardCharsets.UTF_8));
        Files.write(greeter.toPath(), ("package demo; public class Greeter implements Greeting {"
                                       + " private final String g;"
                                       + " public Greeter(String g) { this.g = g; System.setProperty(\"demo.greeting\", g);"
                                       + " System.setProperty(\"demo.loader\", getClass().getClassLoader().toString()); }"
                                       + " public String greet() { return g; }"
                                       + " public void close() { System.setProperty(\"demo.closed\", \"true\"); } }")
            .getBytes(StandardCharsets.UTF_8));
        // Compiling in the test needs a JDK, since the system compiler is null on a plain JRE. A
        // return value of 0 means all three sources compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            classes.getPath(), greeter.getPath(), greeting.getPath(), caller.getPath()));
        File jar = new File(folder.getRoot(), "demo.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // The name and version in this manifest, demo and 1.0.0, are what the tests use to
            // look the module up and to uninstall it.
            put(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nDynamic-Module-Name: demo\n"
                                             + "Dynamic-Module-Version: 1.0.0\nDynamic-Module-Type: APP\n");
            for (String name : new String[] { "Greeter", "Greeting", "Caller" }) {
                // Each class file is read as ISO-8859-1, which maps every byte to one char, and
                // put writes it back with the same charset, so the bytes reach the jar unchanged.
                put(zip, "classes/demo/" + name + ".class", new String(Files.readAllBytes(new File(
                    classes, "demo/" + name + ".class").toPath()), StandardCharsets.ISO_8859_1));
            }
            // Backslashes in the path become forward slashes because a properties file treats a
            // backslash as an escape. The module's log4j configuration reads log_dir from here,
            // and its Spring configuration reads greeting.
            put(zip, "classes/module_dev.properties", "greeting=hello\nlog_dir="
                                                      + folder.getRoot().getPath().replace('\\', '/')
                                                      + "\n");
            // The greeter is built with ${greeting}, which becomes "hello", and is published as a
            // service. The reference to that service is passed to Caller, whose constructor calls
            // greet and so sets demo.called, and close runs when the context is destroyed.
            put(zip, "classes/spring/demo.xml",
                "<beans xmlns='http://www.springframework.org/schema/beans'"
                        + " xmlns:sofa='http://www.alipay.com/schema/service'>"
                        + "<bean id='greeter' class='demo.Greeter' destroy-method='close'>"
                        + "<constructor-arg value='${greeting}'/></bean>"
                        + "<sofa:service ref='greeter' interface='demo.Greeting'/>"
                        + "<sofa:reference id='greeting' interface='demo.Greeting'/>"
                        + "<bean id='caller' class='demo.Caller'><constructor-arg ref='greeting'/></bean>"
                        + "</beans>");
            put(zip, "classes/conf/log4j.xml",
                "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
                        + "<appender name='M' class='org.apache.log4j.FileAppender'>"
                        + "<param name='File' value='${log_dir}/module.log'/>"
                        + "<layout class='org.apache.log4j.SimpleLayout'/></appender>"
                        + "<logger name='demo'><level value='INFO'/><appender-ref ref='M'/></logger>"
                        + "</log4j:configuration>");
            if (tenant) {
                // With this file the tenant test expects a maximum heap of 64 × 1024 × 1024 =
                // 67108864 bytes.
                put(zip, "classes/conf/tenant/tenant_conf", "heap_size=64\ncpu_percentage=50\n");
            }
        }
        // Returned as a file URL string because install takes the module's location as a URL.
        return jar.toURI().toURL().toString();
    }

    private static void put(ZipOutputStream zip, String name, String content) throws Exception {
        // Each entry is written whole, its text encoded as ISO-8859-1.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.ISO_8859_1));
        zip.closeEntry();
    }

    private CommandResponse install(String url) {
        // Runs the install command for the URL through the framework and returns its response
        // without asserting on it, so callers can test for failure.
        return framework.execute(CommandRequest.createInstallCommandRequest(url, null, null, null,
            Collections.<String, String> emptyMap(), false, true));
    }

    @Test
    public void installRunsModuleOnItsOwnClassLoader() throws Exception {
        CommandResponse response = install(buildModule(false));
        // The response text goes into the message so a failed install shows why.
        assertTrue(response.toString(), response.isSuccess());
        assertTrue(framework == DynamicFrameworkHolder.dynamicFramework);
        ModuleRuntimeManager manager = framework.getActiveModuleRuntimeManager("demo");
        assertEquals(ModuleState.ACTIVATED, manager.getModuleState());
        assertTrue(manager.isActive());
        assertTrue(manager.getModuleClassLoader() instanceof ModuleClassLoader);
        assertEquals("hello", System.getProperty("demo.greeting"));
        // The greeter's constructor stored its own class loader's text, so equality shows the
        // bean's class came from the module loader and not the host.
        assertEquals(manager.getModuleClassLoader().toString(), System.getProperty("demo.loader"));
        assertNotNull(manager.getSofaRuntimeContext());
        // the module's service tag published the greeter, its reference tag called it over JVM
        assertEquals("hello", System.getProperty("demo.called"));
        // The single service tag in demo.xml yields exactly one service component.
        assertEquals(1, manager.getComponentManager()
            .getComponentInfosByType(ServiceComponent.SERVICE_COMPONENT_TYPE).size());
        org.apache.log4j.Logger.getLogger("demo").info("module logging");
        assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "module.log").toPath()),
            StandardCharsets.UTF_8).contains("module logging"));
        // the same version cannot be installed twice, nor does the refused copy overwrite its files
        File settings = new File(manager.getModuleDescriptor().getWorkingArea(),
            "classes/module_dev.properties");
        // Marks the working copy of the settings so the check below can tell whether the refused
        // second install overwrote it.
        Files.write(settings.toPath(), "greeting=kept".getBytes(StandardCharsets.UTF_8));
        assertFalse(install(new File(folder.getRoot(), "demo.jar").toURI().toURL().toString())
            .isSuccess());
        assertEquals("greeting=kept", new String(Files.readAllBytes(settings.toPath()),
            StandardCharsets.UTF_8));
    }

    @Test
    public void uninstallStopsModuleAndRunsProcessors() throws Exception {
        // Cleared here because an earlier test's module may have left it set.
        System.clearProperty("demo.closed");
        assertTrue(install(buildModule(false)).isSuccess());
        ModuleRuntimeManager manager = framework.getActiveModuleRuntimeManager("demo");
        // Captured before uninstalling, since the cleaner is expected to receive this same loader.
        ClassLoader moduleClassLoader = manager.getModuleClassLoader();
        CommandResponse response = framework.execute(CommandRequest
            .createUninstallCommandRequest("demo", "1.0.0"));
        assertTrue(response.toString(), response.isSuccess());
        assertEquals("true", System.getProperty("demo.closed"));
        assertEquals(ModuleState.UNINSTALLED, manager.getModuleState());
        // After uninstall the manager no longer holds a runtime manager.
        assertNull(manager.getSofaRuntimeManager());
        assertEquals(Collections.singletonList("demo_1.0.0"), uninstalled);
        assertEquals(Collections.singletonList(moduleClassLoader), cleared);
        assertTrue(framework.getAllModuleName().isEmpty());
        // A check command for the removed name and version fails once nothing is installed.
        assertFalse(framework.execute(CommandRequest.createCheckCommandRequest("demo", "1.0.0"))
            .isSuccess());
    }

    @Test
    public void tenantModuleRunsInTenantContainer() throws Exception {
        // Both tenant properties are set before install so the runner picks a tenant container.
        // Teardown clears them again.
        System.setProperty("com.alibaba.tenant.enableMultiTenant", "true");
        System.setProperty("com.alibaba.tenant.enableHeapThrottling", "true");
        assertTrue(install(buildModule(true)).isSuccess());
        AbstractModuleRunner runner = (AbstractModuleRunner) framework
            .getActiveModuleRuntimeManager("demo").getModuleRunnerModel().getModuleRunner();
        TenantContainer container = (TenantContainer) runner.getContainer();
        // Built from heap_size=64 in tenant_conf, read as megabytes, so 64 × 1024 × 1024 bytes.
        assertEquals(64L * 1024 * 1024, container.getConfiguration().getMaxHeap());
        // The test expects no CPU quota here even though tenant_conf sets cpu_percentage=50.
        assertEquals(-1, container.getConfiguration().getCpuQuota());
        assertEquals("hello", System.getProperty("demo.greeting"));
    }
}
