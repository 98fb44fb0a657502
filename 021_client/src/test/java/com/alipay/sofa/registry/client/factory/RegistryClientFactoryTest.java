/*
 * Runs a local RegistryHttpServer for the whole class and asks RegistryClientFactory for clients
 * under three kinds of settings: an endpoint that answers, a cloud setup resolved through
 * AntVipCommonClient, and an endpoint where nothing listens. The clients it builds are then used
 * to publish and subscribe, and DsrIpTransmitRegistry is checked to deliver the local host to its
 * own subscriber. Both tests expect data to reach the observer before register or subscribe
 * returns, because they assert right afterwards with no wait.
 */
package com.alipay.sofa.registry.client.factory;

import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.exception.DuplicateException;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.provider.AdaptorRegistryClient;
import com.alipay.sofa.registry.client.provider.AlipayRegistryClient;
import com.alipay.sofa.registry.client.provider.CloudRegistryClient;
import com.alipay.sofa.registry.client.provider.DefaultRegistryClientConfigBuilder;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.standin.RegistryHttpServer;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistryCallback;
import com.alipay.sofa.rpc.transmit.registry.impl.DsrIpTransmitRegistry;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.RealServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RegistryClientFactory hands back the server-list client when the registry's HTTP endpoint answers, the
 * cloud client when the VIP resolver lists the registry, and the adaptor over the config-server client when no
 * registry answers; 002's IP transmit registry publishes and finds the local host through it.
 */
public class RegistryClientFactoryTest {

    /**
     * Shared by both tests; it is started before the first test and stopped after the last.
     */
    private static RegistryHttpServer registry;

    @BeforeClass
    public static void start() throws Exception {
        registry = new RegistryHttpServer().start();
    }

    @AfterClass
    public static void stop() {
        registry.stop();
    }

    /**
     * Settings common to every client built here; callers add either the endpoint or the cloud
     * keys, then call build().
     */
    private static DefaultRegistryClientConfigBuilder config(String env) {
        return DefaultRegistryClientConfigBuilder.start().setEnv(env).setAppName("reg-app").setZone("RZ00A");
    }

    @Test
    public void eachKindOfClientAsTheSettingsSay() {
        RegistryClientConfig listed = config("dev").setRegistryEndpoint("127.0.0.1")
            .setRegistryEndpointPort(registry.getPort()).build();
        RegistryClient client = RegistryClientFactory.getRegistryClient(listed);
        assertTrue(client instanceof AlipayRegistryClient);
        // A second config with equal settings yields the very same client instance.
        assertSame(client, RegistryClientFactory.getRegistryClient(config("dev").setRegistryEndpoint("127.0.0.1")
            .setRegistryEndpointPort(registry.getPort()).build()));
        final List<String> pushed = new ArrayList<String>();
        client.register(new SubscriberRegistration("svc-a", new SubscriberDataObserver() {
            @Override
            public void handleData(String dataId, UserData data) {
                // Each push replaces the list with the zone's current data rather than adding to
                // it.
                pushed.clear();
                pushed.addAll(data.getZoneData().get("RZ00A"));
            }
        }));
        client.register(new PublisherRegistration("svc-a"), "10.0.0.1:12200");
        // The publisher's data has already been pushed to the subscriber by the time register
        // returns.
        assertEquals(Collections.singletonList("10.0.0.1:12200"), pushed);

        List<RealServer> servers = Collections.singletonList(new RealServer("127.0.0.1", registry.getPort(), "dc1"));
        // Both VIP names resolve to the local registry, in data center dc1, which matches the
        // config below.
        AntVipCommonClient.getInstance().publish("DSR_HTTP_CLOUD", servers);
        AntVipCommonClient.getInstance().publish("DSR_CLOUD", servers);
        RegistryClientConfig cloud = config("shared").setDataCenter("dc1").setInstanceId("i-1").setAccessKey("ak")
            .setSecretKey("sk").build();
        // Env shared, together with data center, instance id and keys, selects the cloud client.
        assertTrue(RegistryClientFactory.getRegistryClient(cloud) instanceof CloudRegistryClient);

        // No registry listens on port 1, so the factory falls back to the adaptor.
        RegistryClientConfig silent = config("dev").setRegistryEndpoint("127.0.0.1").setRegistryEndpointPort(1)
            .build();
        RegistryClient adaptor = RegistryClientFactory.getRegistryClient(silent);
        assertTrue(adaptor instanceof AdaptorRegistryClient);
        PublisherRegistration registration = new PublisherRegistration("svc-b");
        adaptor.register(registration, "x");
        try {
            // Registering the same registration object a second time throws DuplicateException,
            // and its message names the data id.
            adaptor.register(registration, "y");
            fail("a registration is taken once");
        } catch (DuplicateException e) {
            assertTrue(e.getMessage().contains("svc-b"));
        }
    }

    @Test
    public void ipTransmitRegistryFindsTheLocalHost() {
        DsrIpTransmitRegistry transmitRegistry = new DsrIpTransmitRegistry();
        // The register call comes before the subscribe call, yet the subscriber still receives the
        // published address.
        transmitRegistry.register("tx-app", "tx-data");
        final List<String> found = new ArrayList<String>();
        transmitRegistry.subscribe("tx-app", "tx-data", new TransmitRegistryCallback() {
            @Override
            public void handleData(String dataId, List<String> urls) {
                found.addAll(urls);
            }

            // Only handleData matters here; the incremental callbacks do nothing.
            @Override
            public void addData(String dataId, String data) {
            }

            @Override
            public void deleteData(String dataId, String data) {
            }

            @Override
            public void setData(String dataId, List<String> datas) {
            }
        });
        // Exactly one address is found: the local host as SystemInfo reports it.
        assertEquals(Collections.singletonList(SystemInfo.getLocalHost()), found);
    }
}
