/*
 * Tests the dynamic-module framework in a container that CloudEngineLauncher starts. start builds
 * the launcher and gets the framework from DynamicModuleExample.startFramework, and stop tears
 * both down. All tests share that one framework and run in name order, so e1 installs the "demo"
 * module that e2 then uninstalls. e3 writes and installs a module of its own named "tenant". Each
 * install goes through the install helper, which fails the test unless the command's answer begins
 * with "success".
 */
package com.alipay.cloudengine.example;

import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.deploy.runner.AbstractModuleRunner;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.example.dynamic.DynamicModuleExample;
import com.alipay.sofa.rpc.remoting.tr.codec.HSFSerializerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * From the dynamic-module example's start: the framework runs in the container the
 * launcher starts, with the plug-ins' uninstall processors found on its bundle context.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DynamicModuleExampleTest {
    /**
     * Gives e3 a fresh directory for the module it writes; as a class rule it exists before start
     * runs and is removed after stop.
     */
    @ClassRule
    public static TemporaryFolder   folder = new TemporaryFolder();
    static CloudEngineLauncher      launcher;
    /**
     * Set once in start and shared by install and every test.
     */
    static StandardDynamicFramework framework;

    @BeforeClass
    public static void start() throws Exception {
        ContainerTest.loopbackRpcPorts();
        // The home comes from cloudengine.test.home, by default target/cloudengine-test, with
        // "-dynamic" appended, giving target/cloudengine-test-dynamic; this keeps it apart from
        // the homes the other test classes derive the same way.
        launcher = new CloudEngineLauncher(new File(System.getProperty("cloudengine.test.home",
            "target/cloudengine-test") + "-dynamic"));
        framework = DynamicModuleExample.startFramework(launcher);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The framework is stopped first, then the launcher whose container it runs in is shut
        // down.
        framework.stop();
        launcher.shutdown();
    }

    /**
     * Sends an install command for the module at url and asserts on the command's answer as text.
     * The answer is also the assertion message, so a failure shows what the framework replied.
     */
    static void install(String url) {
        String response = framework.execute(
            CommandRequest.createInstallCommandRequest(url, null, null, null,
                Collections.<String, String> emptyMap(), false, true)).toString();
        assertTrue(response, response.startsWith("success"));
    }

    @Test
    public void e1ServiceTagIsCalledThroughReferenceTag() {
        // The install runs inside ContainerTest.captured, and the text it returns must hold the
        // demo module's greeting.
        String out = ContainerTest.captured(new Runnable() {
            public void run() {
                install(DynamicModuleExample.class.getClassLoader()
                    .getResource("dynamic-module/demo").toString());
            }
        });
        assertTrue(out, out.contains("module demo: hello from a dynamic module"));
    }

    @Test
    public void e2UninstallRunsTheRpcPluginsProcessor() {
        // Collects each class loader passed to clearCacheByClassloader of the subclass built next;
        // a CopyOnWriteArrayList can be added to from any thread.
        final List<Object> cleared = new CopyOnWriteArrayList<Object>();
        new HSFSerializerFactory() {
            @Override
            public void clearCacheByClassloader(Object classloader) {
                cleared.add(classloader);
            }
        };
        // Read while "demo", installed by e1, is still active. The uninstall of version 1.0.0 must
        // then succeed, and this loader must be among those recorded.
        ClassLoader moduleClassLoader = framework.getActiveModuleRuntimeManager("demo")
            .getModuleClassLoader();
        assertTrue(framework.execute(
            CommandRequest.createUninstallCommandRequest("demo", "1.0.0")).isSuccess());
        assertTrue(cleared.contains(moduleClassLoader));
    }

    @Test
    public void e3ModuleCodeSeesItsTenant() throws Exception {
        // Set before the install so that the module is set up with multi-tenancy enabled.
        System.setProperty("com.alibaba.tenant.enableMultiTenant", "true");
        File module = folder.newFolder("tenant");
        // Every manifest line, the last one included, ends in a newline, because Java's manifest
        // format needs it for the last attribute to be read.
        write(module, "META-INF/MANIFEST.MF",
            "Manifest-Version: 1.0\nDynamic-Module-Name: tenant\nDynamic-Module-Version: 1.0.0\n");
        write(module, "classes/conf/tenant/tenant_conf", "heap_size=64\ncpu_percentage=50\n");
        // module code puts the tenant it runs in among the system properties
        write(module, "classes/spring/tenant.xml",
            "<beans xmlns='http://www.springframework.org/schema/beans'>"
                    + "<bean class='org.springframework.beans.factory.config.MethodInvokingBean'>"
                    + "<property name='targetObject'><bean class='org.springframework.beans.factory.config.MethodInvokingFactoryBean'>"
                    + "<property name='staticMethod' value='java.lang.System.getProperties'/></bean></property>"
                    + "<property name='targetMethod' value='put'/><property name='arguments'><list><value>module.tenant</value>"
                    + "<bean class='org.springframework.beans.factory.config.MethodInvokingFactoryBean'>"
                    + "<property name='staticMethod' value='com.alibaba.tenant.TenantContainer.current'/></bean>"
                    + "</list></property></bean></beans>");
        install(module.toURI().toString());
        // The runner's container is compared by identity with the object that the module's Spring
        // beans stored under module.tenant from TenantContainer.current.
        Object container = ((AbstractModuleRunner) framework.getActiveModuleRuntimeManager("tenant")
            .getModuleRunnerModel().getModuleRunner()).getContainer();
        assertNotNull(container);
        assertSame(container, System.getProperties().get("module.tenant"));
    }

    private static void write(File root, String name, String content) throws Exception {
        File file = new File(root, name);
        // Creates any missing parent folders, such as classes/spring, before writing the UTF-8
        // bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
