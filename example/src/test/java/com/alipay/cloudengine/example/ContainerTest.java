/*
 * JUnit tests of a running container with the sample application deployed once for the whole
 * class. start() fixes the RPC ports, starts the launcher, registers two binding adapters and
 * deploys the sample while capturing everything it prints. The tests then read that output,
 * console command output, runtime components, published configuration and metrics, all from the
 * same static launcher. Methods run in name order, so a later test can rely on an earlier one's
 * state, and z3 shuts the container down last. stop() then shuts down only when the framework is
 * still running.
 */
package com.alipay.cloudengine.example;

import com.alipay.cloudengine.example.sample.SampleAwareBean;
import com.alipay.cloudengine.example.sample.SampleRpcService;
import com.alipay.cloudengine.example.sample.SampleRpcServiceImpl;
import com.alipay.cloudengine.example.sample.SampleService;
import com.alipay.cloudengine.example.sample.SampleSwitch;
import com.alipay.common.event.tbnotify.adapter.UniformEventPublisherAdapter;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.drm.client.DRMClient;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.info.Info;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.binding.JvmBindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.service.api.client.Client;
import com.alipay.sofa.service.api.client.TRBindingParameter;
import org.springframework.context.ApplicationContext;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifestFactory;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.SofaModuleInfo;
import com.alipay.sofa.runtime.ce.integration.stage.TransformationStage;
import com.alipay.sofa.runtime.health.DefaultChecker;
import com.alipay.sofa.runtime.service.component.ReferenceComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The container from its start with the sample application
 * deployed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContainerTest {
    /**
     * Implements BindingAdapter with a JDK dynamic proxy: getBindingType answers the "test" type
     * and every other method returns null; a10 checks the sample resolves "test" to this very
     * object.
     */
    static final BindingAdapter TEST_ADAPTER = (BindingAdapter) Proxy.newProxyInstance(
                                                 ContainerTest.class.getClassLoader(),
                                                 new Class<?>[] { BindingAdapter.class },
                                                 new InvocationHandler() {
                                                     public Object invoke(Object p, Method m,
                                                                          Object[] a) {
                                                         return "getBindingType".equals(m
                                                             .getName()) ? new BindingType("test")
                                                             : null;
                                                     }
                                                 });
    /**
     * Shared by all tests; set by start() and shut down by z3 or stop().
     */
    static CloudEngineLauncher  launcher;
    /**
     * Everything the deploy printed, read by the tests that look for the sample's startup lines.
     */
    static String              deployOutput;

    @BeforeClass
    public static void start() throws Exception {
        // The ports have to be in the system properties before the launcher starts its RPC
        // servers.
        loopbackRpcPorts();
        launcher = new CloudEngineLauncher(new File(System.getProperty("cloudengine.test.home",
            "target/cloudengine-test")));
        launcher.start();
        Hashtable<String, Object> other = new Hashtable<String, Object>();
        other.put("appName", "other");
        // Both adapters are registered before the deploy so the sample's binding adapters can
        // include them; the JVM one carries appName "other" as its service property.
        launcher.getContext().registerService(BindingAdapter.class.getName(), TEST_ADAPTER, null);
        launcher.getContext().registerService(BindingAdapter.class.getName(),
            JvmBindingAdapter.getInstance(), other);
        // Captured instead of printed only, so the tests can search the deploy's output.
        deployOutput = captured(new Runnable() {
            public void run() {
                try {
                    launcher.deploy(new File(System.getProperty("sample.ace", "target/sample.ace")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** the TR and WS servers on free ports, published with the loopback address */
    static void loopbackRpcPorts() throws Exception {
        // TR and WS each get their own free port, and services are published with the loopback
        // address.
        System.setProperty("sofa.rpc.local.host", "127.0.0.1");
        System.setProperty("rpc_tr_port", String.valueOf(freePort()));
        System.setProperty("rpc_ws_port", String.valueOf(freePort()));
    }

    static int freePort() throws Exception {
        // The socket closes before the port is returned, leaving it free for the server that binds
        // it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Skips the shutdown when start() failed before the framework existed, or when z3 already
        // stopped it.
        if (launcher != null && SofaFrameworkHolder.sofaFramework != null
            && ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted()) {
            launcher.shutdown();
        }
    }

    static String captured(Runnable runnable) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // While the runnable runs, everything written to System.out goes into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            runnable.run();
        } finally {
            // Restored in finally so a throwing runnable still leaves System.out as it was; in
            // that case the text is neither echoed nor returned.
            System.setOut(old);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Echoed to the original stream so the captured output still shows in the test log.
        old.print(text);
        return text;
    }

    static String command(String line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs one console command of the launcher and returns its output as a string; the console
        // keeps state between calls, as "sa sample" in a4 shows.
        launcher.command(line, new PrintStream(out, true));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void a1StartRegistersTheRuntimeServices() throws Exception {
        assertTrue(((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted());
        // the runtime's four command providers and the RPC plug-in's of its Jetty and TR pools
        assertEquals(6, launcher.getContext().getServiceReferences(CECommandProvider.class.getName(),
            null).length);
        assertEquals("sofa", System.getProperty("frameworkName"));
    }

    @Test
    public void a2DeployRunsAllStages() {
        assertTrue(deployOutput, deployOutput.contains("sample Started in CloudEngine"));
        // Index 0 is the sample, since the failing deploy below adds nothing.
        InstallArtifact artifact = launcher.getDeployer().getDeployed().get(0);
        assertEquals("sample", artifact.getAppName());
        assertEquals("SUCCESS", artifact.getProperty("SOFA_HEALTH_CHECK_RESULT"));
        assertTrue(DefaultChecker.getSingleton().getCheckResult().isAllPassed());
    }

    @Test
    public void a2FailingStageStopsTheDeploy() throws Exception {
        File ace = new File(System.getProperty("cloudengine.test.home", "target/cloudengine-test"),
            "noname.ace");
        // An application directory whose app.properties holds only run_mode, so the deploy has to
        // fail on the missing app_name.
        new File(ace, "config").mkdirs();
        Properties config = new Properties();
        config.setProperty("run_mode", "default");
        try (FileOutputStream out = new FileOutputStream(new File(ace, "config/app.properties"))) {
            config.store(out, null);
        }
        try {
            launcher.deploy(ace);
            fail("deployed without app_name");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("app_name"));
        }
    }

    @Test
    public void a2DeployMergesTheImportHeaders() throws Exception {
        final Manifest template = new Manifest();
        template.getMainAttributes().putValue("Import-Package", "a;version=\"[1.0, 2.0)\",b");
        final BundleManifest manifest = BundleManifestFactory.createBundleManifest();
        manifest.setHeader("Deny-Import-Package", "b");
        // The anonymous subclass's instance initializer reaches mergeImportManifest without
        // deploying anything.
        new TransformationStage() {
            {
                mergeImportManifest(manifest, Collections.singletonList(template));
            }
        };
        // The template imports a (with its version range) and b; the Deny-Import-Package header
        // removes b, leaving only a's clause.
        assertEquals("a;version=\"[1.0, 2.0)\"", manifest.getHeader("Import-Package"));
        assertNull(manifest.getHeader("Require-Bundle"));
    }

    @Test
    public void a4ConsoleShowsWhatTheApplicationHolds() {
        // the sample's JVM, REST and TR/WS services and the elastic proxy service the RPC plug-in
        // publishes
        String app = command("app");
        assertTrue(app, app.contains("service = 4"));
        assertTrue(command("ref").contains("[jvm]"));
        assertTrue(command("service sample").contains("SampleService"));
        assertTrue(command("ctx").contains("com.alipay.cloudengine.sample.module"));
        assertTrue(command("cfg").contains("app_name = sample"));
        // Selects the sample in the console, so the config command that follows prints that
        // application's settings.
        command("sa sample");
        assertTrue(command("config").contains("run_mode = default"));
    }

    @Test
    public void a5ReferenceCallsTheService() {
        assertTrue(deployOutput.contains("sample reference says: Hello, CloudEngine"));
        SofaRuntimeContext context = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext("sample");
        // Takes the first reference component the sample's component manager returns.
        ComponentInfo reference = context.getComponentManager()
            .getComponentInfosByType(ReferenceComponent.REFERENCE_COMPONENT_TYPE).iterator().next();
        SampleService proxy = (SampleService) ((ReferenceComponent) reference).getProxy();
        // Calls through the same proxy the sample uses, so the answer must match the deploy-time
        // greeting's pattern.
        assertEquals("Hello, test", proxy.hello("test"));
    }

    static Object bean(String name) {
        SofaRuntimeContext context = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext("sample");
        ComponentInfo spring = context.getComponentManager()
            .getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE).iterator().next();
        // The first Spring component's target is the sample's ApplicationContext, and the bean is
        // looked up by name there.
        return ((ApplicationContext) spring.getImplementation().getTarget()).getBean(name);
    }

    @Test
    public void a5AsyncInitAndDistributedResource() throws Exception {
        SampleAwareBean aware = (SampleAwareBean) bean("sampleAwareBean");
        // Waits at most 50 × 20 ms = 1 second for the asynchronous init to record its thread.
        for (int i = 0; i < 50 && aware.getInitThread() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("async-init", aware.getInitThread());
        // The push must report 1 before the switch bean shows the new greeting.
        assertEquals(1, DRMClient.getInstance().push("com.alipay.cloudengine.sample.SampleSwitch",
            "greeting", "Hi"));
        assertEquals("Hi", ((SampleSwitch) bean("sampleSwitch")).getGreeting());
    }

    @Test
    public void a6BeansGetSettingsNameClientAndReferences() {
        SampleAwareBean aware = (SampleAwareBean) bean("sampleAwareBean");
        assertEquals("sample", aware.getApplicationName());
        assertEquals("default", aware.getConfigration().getPropertyValue("run_mode"));
        assertEquals("Hello, osgi", aware.getSampleService().hello("osgi"));
        assertNotNull(aware.getClient());
        assertTrue(aware.isHealthChecked());
        assertEquals("sample", ((UniformEventPublisherAdapter) bean("samplePublisher")).getAppName());
    }

    @Test
    public void a7LegacyClientPublishesAndReferences() {
        Client client = ((SampleAwareBean) bean("sampleAwareBean")).getClient();
        client.service(Runnable.class, "legacy", new Runnable() {
            public void run() {
                System.setProperty("legacy.client.called", "yes");
            }
        }).binding();
        client.reference(Runnable.class, "legacy").binding().run();
        assertEquals("yes", System.getProperty("legacy.client.called"));
        client.service(SampleRpcService.class, "legacy", new SampleRpcServiceImpl()).bindingTR();
        TRBindingParameter tr = new TRBindingParameter();
        // With localFirst off, the call goes through the TR server rather than straight to the
        // in-process implementation.
        tr.setLocalFirst(false);
        SampleRpcService remote = client.reference(SampleRpcService.class, "legacy").bindingTR(tr);
        assertEquals("Hello over RPC, legacy", remote.hello("legacy"));
    }

    @Test
    public void a8ReadinessReportsPipelineAndModules() {
        String reports = DefaultChecker.getSingleton().getCheckResult().getReports().toString();
        assertTrue(reports, reports.contains("[app-module] com.alipay.cloudengine.sample.module"));
        assertTrue(reports, reports.contains("[pipeline] pipeline check"));
    }

    @Test
    public void a9MetricsReportTheApplication() {
        boolean modules = false;
        // A matching entry overwrites modules, so the last sofa.modules metric tagged
        // app_name=sample decides the outcome.
        for (Map.Entry<Id, Metric> entry : Lookout.registry().getMetrics().entrySet()) {
            if ("sofa.modules".equals(entry.getKey().name())
                && "sample".equals(entry.getKey().tags().get("app_name"))) {
                SofaModuleInfo info = (SofaModuleInfo) ((Info<?>) entry.getValue()).value();
                // True only when exactly one module installed and none failed.
                modules = info.getModulesInstallSuccess().size() == 1
                          && info.getModulesInstallFailed().isEmpty();
            }
        }
        assertTrue(modules);
    }

    @Test
    public void a10PluginServicesForTheApplication() {
        // Gets the binding adapters the plug-in services offer to the sample application.
        BindingAdapterManager adapters = SofaFrameworkHolder.injector.getInstance(
            PluginServiceManager.class).getBindingAdapterManager("sample");
        assertSame(TEST_ADAPTER, adapters.loadAdapter(new BindingType("test")));
        assertSame(JvmBindingAdapter.getInstance(), adapters.loadAdapter(JvmBinding.JVM_BINDING_TYPE));
    }

    @Test
    public void a12SystemInfoPublishedOnStart() {
        // The system data the container publishes at start, under the SYSTEM zone's data id.
        String published = LocalConfigServer.getInstance().zoneData("sofa.service.app:1.0@SYSTEM")
            .toString();
        assertTrue(published, published.contains("sofa.appName=sample"));
    }

    @Test
    public void c1SampleCallsItsRestServiceOverHttp() {
        assertTrue(deployOutput.contains("sample rest reference says: Hello over REST, CloudEngine"));
        // bound over REST, not in-process
        assertTrue(command("ref").contains("[rest] <true> <activated> reference:com.alipay.cloudengine.example.sample.SampleRestService"));
        RestBootstrap bootstrap = SofaRestGuice.getSingleton().getInjector()
            .getInstance(RestBootstrap.class);
        // The REST server and client settings, read from the bootstrap the REST module's injector
        // holds.
        assertEquals(8, bootstrap.getRestServerConfig().getExecutorThreadCount());
        assertEquals(3000, bootstrap.getRestClientConfig().getConnectTimeout());
    }

    @Test
    public void b1SampleCallsItsServiceOverTr() {
        assertTrue(deployOutput.contains("sample tr reference says: Hello over RPC, CloudEngine"));
        assertTrue(command("ref").contains("[tr] <true> <activated> reference:com.alipay.cloudengine.example.sample.SampleRpcService"));
    }

    @Test
    public void b6RpcVersionAndTrPoolCommandOnTheTrServer() throws Exception {
        // The TR port also answers plain HTTP; the version endpoint returns JSON with a version
        // field.
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + Integer.getInteger("rpc_tr_port")
                                            + "/rpc/version");
        try (java.io.InputStream in = url.openStream()) {
            String version = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(version, version.contains("\"version\":\"4.14.4\""));
        }
        // The trcfg console command prints the TR thread pool's section.
        assertTrue(command("trcfg").contains("[ tr-threadpool ]"));
    }

    @Test
    public void b5SampleCallsItsServiceOverWs() {
        assertTrue(deployOutput.contains("sample ws reference says: Hello over RPC, CloudEngine"));
    }

    @Test
    public void z1LegacyClientUnpublishesAndRepublishesByUniqueId() {
        String rpc = "com.alipay.cloudengine.example.sample.SampleRpcService:1.0";
        Client client = ((SampleAwareBean) bean("sampleAwareBean")).getClient();
        assertFalse(LocalConfigServer.getInstance().zoneData(rpc).isEmpty());
        // Unregisters the sample's RPC service, while the elastic service's publication stays in
        // place.
        client.unregisterServices(0);
        assertTrue(LocalConfigServer.getInstance().zoneData(rpc).isEmpty());
        // the elastic service stays published
        assertFalse(LocalConfigServer.getInstance()
            .zoneData("com.alipay.sofa.rpc.elastic.ElasticService:1.0:sample").isEmpty());
        // Publishing again by unique id adds the ":again" suffix to the data id, for example
        // "...SampleRpcService:1.0:again".
        client.publishServicesByUniqueId("again");
        assertFalse(LocalConfigServer.getInstance().zoneData(rpc + ":again").isEmpty());
    }

    @Test
    public void z3StopRunsTheShutdownCallbacks() throws Exception {
        String output = captured(new Runnable() {
            public void run() {
                try {
                    launcher.shutdown();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertTrue(output.contains("sample application shut down"));
        assertFalse(((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted());
        // The holder keeps the framework after shutdown; only its started flag changes.
        assertNotNull(SofaFrameworkHolder.sofaFramework);
        // the RPC plug-in's stop closes the TR server
        try {
            // A refused connection shows that nothing listens on the TR port any more.
            new java.net.Socket("127.0.0.1", Integer.getInteger("rpc_tr_port")).close();
            fail("TR server still listens");
        } catch (java.net.ConnectException expected) {
            // closed
        }
    }
}
