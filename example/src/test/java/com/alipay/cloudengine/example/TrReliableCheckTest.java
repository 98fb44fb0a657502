package com.alipay.cloudengine.example;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The TR binding's reliable value is checked from the application XML: a service published with
 * reliable="maybe" is refused and its module fails to install (a JVM of its own: the REST plug-in
 * takes one application with REST per container).
 */
public class TrReliableCheckTest {

    /** the reliable values of the service's legacy tag and of its runtime tag */
    protected String[] reliableValues() {
        return new String[] { "maybe", "true" };
    }

    @Test
    public void unknownReliableValueFailsTheModule() throws Exception {
        System.setProperty("rpc_tr_port", String.valueOf(ContainerTest.freePort()));
        System.setProperty("rpc_ws_port", String.valueOf(ContainerTest.freePort()));
        CloudEngineLauncher launcher = new CloudEngineLauncher(new File(TrReferenceTest.home(),
            "check"));
        launcher.start();
        try {
            String[] reliable = reliableValues();
            File startupLog = new File(System.getProperty("user.home"),
                "logs/sofa-runtime/unreliable-app-startup.log");
            startupLog.delete();
            launcher.deploy(TrReferenceTest.ace("unreliable", reliable[0], reliable[1]));
            InstallArtifact artifact = launcher.getDeployer().getDeployed().get(0);
            assertEquals("FAILED", artifact.getProperty("SOFA_HEALTH_CHECK_RESULT"));
            String log = new String(Files.readAllBytes(startupLog.toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("reliable的值只能设置为true或false."));
        } finally {
            launcher.shutdown();
        }
    }
}
