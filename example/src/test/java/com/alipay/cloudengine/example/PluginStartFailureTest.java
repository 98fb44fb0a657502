/*
 * Checks that a plug-in failing at start ends the whole run. The launcher starts as a separate JVM
 * on this test's class path, with security mode on and user.home pointing to an empty temporary
 * directory. Its merged output and exit code are then checked.
 */
package com.alipay.cloudengine.example;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * In security mode without conf/app_identity in the user's home, the security
 * plug-in fails to start; the launcher reports it, stops the framework and exits non-zero.
 */
public class PluginStartFailureTest {

    @Test(timeout = 120000)
    public void aPlugInThatFailsToStartEndsTheRun() throws Exception {
        File userHome = Files.createTempDirectory("no-identity").toFile();
        File output = new File(userHome, "launcher.out");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
            .getPath(), "-Drpc_security_mode=true", "-Duser.home=" + userHome,
            "-Dcom.alipay.cloudengine.kernel.home=" + System.getProperty("cloudengine.test.home",
                "target/cloudengine-test") + "-failure", "-cp", System.getProperty("java.class.path"),
            CloudEngineLauncher.class.getName()).redirectErrorStream(true).redirectOutput(output)
            .start();
        // The 100-second wait sits inside the 120-second test timeout, so a hung launcher fails
        // the assertions with its output rather than by timeout.
        boolean ended = process.waitFor(100, TimeUnit.SECONDS);
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The output is read before a hung process is killed. exitValue below is reached only once
        // ended is true, since it throws for a running process.
        if (!ended) {
            process.destroyForcibly();
        }
        assertTrue(text, ended);
        assertTrue(text, text.contains(userHome + "/conf/app_identity init failed!"));
        assertTrue(text, text.contains("Start failed: Exception in "
                                       + "com.alipay.sofa.security.activator.SecurityActivator.start()"));
        assertEquals(text, 1, process.exitValue());
    }
}
