/*
 * Exports a Greeting provider whose application enables the "drm" dynamic alias, then calls it
 * through direct-URL consumers named after different applications. Pushes to the service's
 * authRule resource and to the application's circuitBreakerRules resource change how the provider
 * filters treat later calls.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A call through the RPC core stand-in passes 002's provider filters; access rules and circuit-breaker rules
 * arrive as dynamic-config (DRM) pushes.
 */
public class ProviderFiltersTest {

    public interface Greeting {
        String greet(String name);

        String broken();
    }

    public static class GreetingImpl implements Greeting {
        @Override
        public String greet(String name) {
            return "hello " + name;
        }

        @Override
        public String broken() {
            // Always throws, giving the circuit-breaker test a steady run of failed calls.
            throw new IllegalStateException("broken");
        }
    }

    private static int port;

    @BeforeClass
    public static void export() {
        ServerConfig server = new ServerConfig().setPort(0);
        // The drm dynamic alias makes the provider take its rules from the pushes in the tests.
        new ProviderConfig<Greeting>().setInterfaceId(Greeting.class.getName()).setRef(new GreetingImpl())
            .setAppName("rpc-app").setParameter("dynamicAlias", "drm").setServer(server).export();
        port = server.getPort();
    }

    /**
     * Each call builds a new consumer aimed at the exported port, told apart from others only by
     * its application name.
     */
    private static Greeting refer(String app) {
        return new ConsumerConfig<Greeting>().setInterfaceId(Greeting.class.getName()).setAppName(app)
            .setDirectUrl("bolt://127.0.0.1:" + port).refer();
    }

    @Test
    public void accessRuleRejectsOneCallerAndAdmitsAnother() {
        Greeting good = refer("good-app");
        Greeting bad = refer("bad-app");
        // no rule yet: everybody passes, and the service's rule resource is registered
        assertEquals("hello a", bad.greet("a"));

        // The push returns how many listeners took it; 1 shows the resource registered by the
        // earlier call received the rule.
        int taken = DRMClient.getInstance().push(Greeting.class.getName(), "authRule",
            "{\"type\":\"WHITELIST\",\"rules\":[{\"ruleItems\":[{\"type\":\"SYSTEM\","
                    + "\"field\":\"source.application.id\",\"operation\":\"EQUAL\",\"value\":\"good-app\"}]}]}");
        assertEquals(1, taken);
        assertEquals("hello b", good.greet("b"));
        try {
            bad.greet("c");
            fail("the white list does not name bad-app");
        } catch (SofaRpcException e) {
            // The rejection reaches the caller as SofaRpcException, not as anything the
            // implementation threw.
            assertTrue(e.getMessage(), e.getMessage().contains("Access rejected"));
        }
    }

    @Test
    public void circuitBreakerRuleTrips() {
        Greeting caller = refer("good-app");
        // The dataId names the service as interface:version@DEFAULT. The rule needs at least 2
        // requests, trips at 50 percent errors and covers only method broken.
        DRMClient.getInstance().push("com.alipay.sofa.middleware.servicegov.apps.rpc-app", "circuitBreakerRules",
            "{\"appName\":\"rpc-app\",\"circuitBreakerRules\":[{\"dataId\":\"" + Greeting.class.getName()
                    + ":1.0@DEFAULT\",\"config\":{\"totalMetricWindow\":10,\"requestVolumeThreshold\":2,"
                    + "\"errorPercentThreshold\":50,\"sleepWindow\":60000,\"providerTimeout\":3000},"
                    + "\"conditions\":[{\"type\":\"SYSTEM\",\"field\":\"method\",\"operation\":\"EQUAL\","
                    + "\"value\":[\"broken\"]}],\"actions\":[{\"type\":\"REJECT\",\"enabled\":true}]}]}");
        // Three failing calls give 3 errors out of 3 requests: 100 percent, above the 50 percent
        // threshold, with volume 3 above 2.
        for (int i = 0; i < 3; i++) {
            try {
                caller.broken();
                fail("the implementation throws");
            } catch (IllegalStateException e) {
                assertEquals("broken", e.getMessage());
            }
        }
        // the rule names the method broken, so greet still passes
        assertEquals("hello d", caller.greet("d"));
        try {
            caller.broken();
            fail("three errors out of three open the breaker");
        } catch (SofaRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("reject by circuit-breaker rules"));
        }
    }
}
