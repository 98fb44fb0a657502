package com.alipay.cloudengine.example;

import com.alipay.cloudengine.example.other.OtherCaller;
import com.alipay.cloudengine.example.other.OtherService;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spring.SpringComponent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.ApplicationContext;

import java.io.File;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The applications "other" and "another" deployed together (deploy_category=multiple);
 * the TR reference of each is bound inside the JVM to the service of the other. Over TR the one
 * server answers with the service registered last, that of "another"; so "Hello from other" to
 * the reference of "another" comes only through the in-JVM binding.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiDeployTest {
    static CloudEngineLauncher launcher;
    static String              deployOutput;
    static boolean             serversAfterFirstApp;

    @BeforeClass
    public static void start() throws Exception {
        ContainerTest.loopbackRpcPorts();
        System.setProperty("deploy_category", "multiple");
        System.setProperty("cloudengine.app.count", "2");
        launcher = new CloudEngineLauncher(new File(System.getProperty("cloudengine.test.home",
            "target/cloudengine-test") + "-multideploy"));
        launcher.start();
        launcher.deploy(new File(System.getProperty("other.ace", "target/other.ace")));
        serversAfterFirstApp = listens("rpc_tr_port") || listens("rpc_ws_port");
        deployOutput = ContainerTest.captured(new Runnable() {
            public void run() {
                try {
                    launcher.deploy(new File(System.getProperty("another.ace", "target/another.ace")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        if (launcher != null && ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted()) {
            launcher.shutdown();
        }
    }

    static boolean listens(String portProperty) {
        try {
            new Socket("127.0.0.1", Integer.getInteger(portProperty)).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void a1ReferencesCallTheOtherApplicationInTheJvm() {
        assertTrue(deployOutput, deployOutput.contains("other tr reference says: Hello from another, other"));
        assertTrue(deployOutput, deployOutput.contains("another tr reference says: Hello from other, another"));
    }

    static OtherService reference(String appName) {
        SofaRuntimeContext context = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName);
        ApplicationContext spring = (ApplicationContext) context.getComponentManager()
            .getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE).iterator().next()
            .getImplementation().getTarget();
        return ((OtherCaller) spring.getBean("otherCaller")).getOtherService();
    }

    @Test
    public void a2StartListenersWaitForEveryApplicationAndPoolsFollowTheSwitch() throws Exception {
        // the TR and WS servers and the pools' DRM resource come once both applications started
        assertFalse(serversAfterFirstApp);
        assertTrue(listens("rpc_tr_port") && listens("rpc_ws_port"));
        // a future call in the JVM runs on the calling application's pool while it is open
        reference("another").threadName();
        assertTrue(((String) SofaResponseFuture.getResponse(3000, true))
            .startsWith("another-tr-async-rpc2jvm"));
        assertEquals(1, DRMClient.getInstance().push(
            "com.alipay.sofa.service.hsf.process.MultipleThreadPoolDrm", "multipleTimeoutSwitch",
            "another:close"));
        reference("another").threadName();
        assertTrue(((String) SofaResponseFuture.getResponse(3000, true))
            .startsWith("INTERNAL-tr-async-rpc2jvm"));
    }

    @Test
    public void a3StoppedApplicationIsUnbound() throws Exception {
        for (InstallArtifact artifact : launcher.getDeployer().getDeployed()) {
            if ("other".equals(artifact.getAppName())) {
                launcher.getDeployer().undeploy(artifact);
            }
        }
        // no longer bound to the stopped application: the call goes out over TR (where the
        // stopped application took the one publication of the service with it)
        String answer;
        try {
            answer = reference("another").hello("x");
        } catch (RuntimeException e) {
            answer = e.toString();
        }
        assertFalse(answer, answer.startsWith("Hello from other"));
    }
}
