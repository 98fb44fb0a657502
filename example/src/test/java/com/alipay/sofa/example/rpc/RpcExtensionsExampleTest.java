/*
 * Runs the RPC extensions example in its own JVM, with the system properties and group environment
 * variable it needs, and sends its combined output to a temporary file. Once the process exits
 * within two minutes, the test checks that the file holds the line expected from each extension.
 */
package com.alipay.sofa.example.rpc;

import com.alipay.sofa.rpc.common.SystemInfo;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** The RPC extensions example, started as the README says, shows each extension's effect. */
public class RpcExtensionsExampleTest {

    @Test
    public void extensionsTakeEffect() throws Exception {
        File out = File.createTempFile("rpc-extensions", ".out");
        // The child JVM reuses this JVM's java binary and class path, and the --add-opens flags
        // open java.lang and java.util to reflection. The drm.config.file path is relative, so it
        // resolves against the working directory the child inherits.
        List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "-Ddrm.config.file=src/main/resources/rpc-extensions/drm.properties", "-Dcom.alipay.ldc.zone=RZ00A",
            "-Dzonemng_zone_url=http://127.0.0.1:1/zonemng", "-Dzoneclient.zones=RZ00A:HZ:00-99",
            "-Dcom.alipay.instanceid=demo-1", "-cp", System.getProperty("java.class.path"),
            RpcExtensionsExample.class.getName());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
        // This is the group that the last loop expects in every "where" line.
        builder.environment().put("SOFA_GROUP_NAME", "dev1");
        Process process = builder.start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Each string must occur somewhere in the output, in any order, and a failure message
        // carries the whole output.
        for (String line : new String[] { "published to the gateway: [" + RpcExtensionsExample.Echo.class.getName()
                                          + ":1.0@bolt]", "balance -> 2001:100",
                "close refused: com.alipay.sofa.rpc.core.exception.SofaRpcException: Access rejected",
                "transfer refused: com.alipay.sofa.rpc.core.exception.SofaRpcException: Downgrade by downgrade rules",
                "audit 3 refused: java.lang.IllegalStateException", "audit 4 refused: ", "reject by circuit-breaker",
                "report 50ms -> report after 50ms", "report 1000ms refused: ", "Invoke timeout after 300ms",
                "gateway addresses: [127.0.0.1:",
                "transmit of rpc-demo open through AlipayRegistryClient: [" + SystemInfo.getLocalHost() + "]" }) {
            assertTrue(line + " in\n" + text, text.contains(line));
        }
        for (int i = 1; i <= 6; i++) {
            assertTrue(text, text.contains("where " + i + " -> provider of group dev1"));
        }
    }
}
