/*
 * Starts a gateway server that accepts key ak1 with secret sk1 and points the gateway registry and
 * bolt endpoints at it through system properties. It then exports and refers Quote with the
 * gateway registry. Export with matching keys and a host publishes that host under the service
 * key, and refer returns the gateway's own address in the "gateway" provider group.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.standin.GatewayServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A service exported with the gateway registry is published to the gateway server stand-in over the remoting
 * layer (HMAC authentication, protobuf frames); a reference gets the gateway addresses.
 */
public class GatewayRegistryTest {

    public interface Quote {
        String quote(String symbol);
    }

    private static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() {
        // The map gives the accepted access key and its secret, which the provider's gateway.ak
        // and gateway.sk must match.
        gateway = new GatewayServer(Collections.singletonMap("ak1", "sk1")).start();
        System.setProperty("antvip.GW_REGISTRY_CLOUD", "127.0.0.1:" + gateway.getPort());
        System.setProperty("antvip.GW_BOLT_CLOUD", "127.0.0.1:" + gateway.getPort());
        // The instance id is set alongside the endpoints and cleared with them in stopGateway.
        System.setProperty("com.alipay.instanceid", "instance-1");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
        System.clearProperty("antvip.GW_REGISTRY_CLOUD");
        System.clearProperty("antvip.GW_BOLT_CLOUD");
        System.clearProperty("com.alipay.instanceid");
    }

    @Test
    public void providerIsPublishedToTheGateway() {
        RegistryConfig registry = new RegistryConfig().setProtocol("gateway").setAddress("gw");
        new ProviderConfig<Quote>().setInterfaceId(Quote.class.getName()).setAppName("rpc-app")
            .setRef(new Quote() {
                @Override
                public String quote(String symbol) {
                    return symbol + "=1";
                }
            }).setServer(new ServerConfig().setPort(0)).setRegistry(registry).setParameter("gateway.ak", "ak1")
            .setParameter("gateway.sk", "sk1").setParameter("gateway.host", "quote.example").export();

        // The key has the form interface:version@protocol, here Quote:1.0@bolt, and the value is
        // the set of hosts published for it.
        assertEquals(Collections.singleton("quote.example"),
            gateway.getPublished().get(Quote.class.getName() + ":1.0@bolt"));

        ConsumerConfig<Quote> consumer = new ConsumerConfig<Quote>().setInterfaceId(Quote.class.getName())
            .setAppName("rpc-app").setRegistry(registry);
        consumer.refer();
        // The gateway group holds the endpoint from GW_BOLT_CLOUD, not the address of the
        // provider's own server.
        List<ProviderInfo> gateways = consumer.getConsumerBootstrap().getCluster().getAddressHolder()
            .getProviderInfos("gateway");
        assertEquals(1, gateways.size());
        assertEquals("127.0.0.1", gateways.get(0).getHost());
        assertEquals(gateway.getPort(), gateways.get(0).getPort());
    }
}
