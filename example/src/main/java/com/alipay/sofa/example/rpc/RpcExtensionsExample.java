/*
 * Exercises the RPC framework's extension points on loopback, all from main(). Account and Echo
 * providers are exported on system-chosen ports, and consumers call them either by direct URL or
 * from a provider list injected by hand. Each call goes through print(), so a refused call is
 * printed and the run moves on to the next one. The identity agent, gateway and registry endpoint
 * servers are started first, and their addresses are passed on through system properties that the
 * extensions read. The run ends with System.exit(0) after the helper servers stop.
 */
package com.alipay.sofa.example.rpc;

import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.ExtensionLoaderFactory;
import com.alipay.sofa.rpc.registry.dsr.ConfregClient;
import com.alipay.sofa.rpc.standin.GatewayServer;
import com.alipay.sofa.rpc.standin.IdentityAgentServer;
import com.alipay.sofa.rpc.standin.RegistryHttpServer;
import com.alipay.sofa.rpc.transmit.DefaultTransmitLauncher;
import com.alipay.sofa.rpc.transmit.TransmitConfig;
import com.alipay.sofa.rpc.transmit.TransmitLauncher;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The RPC core's extensions (002's META-INF/services/sofa-rpc files) on loopback: the example starts the identity
 * agent and the gateway server stand-ins, exports providers through ProviderConfig.export() and refers consumers
 * through ConsumerConfig.refer(), and prints what each call answered. The rules (access lists, circuit breaker,
 * downgrade, timeout, LDC publish cells) come from the DRM settings file (-Ddrm.config.file), the zone from
 * com.alipay.ldc.zone, the caller's group from SOFA_GROUP_NAME. Last the transmit launcher loads the application's
 * group with the "dsr" transmit registry, whose registry client reaches the registry endpoints stand-in (or the
 * endpoint com.alipay.confreg.url names), and prints the addresses the group's subscription received.
 */
public class RpcExtensionsExample {

    /**
     * The application name shared by every provider, every consumer and the transmit launcher.
     */
    public static final String APP = "rpc-demo";

    public interface Account {
        String balance(String uid);

        String close(String uid);

        String transfer(String uid);

        String audit();

        String report(int millis);
    }

    public interface Echo {
        String where();
    }

    public static void main(String[] args) throws Exception {
        IdentityAgentServer agent = new IdentityAgentServer(APP, 3600).start();
        // The agent's address becomes MIST_IDENTITY_HOST, and it must be set before any provider
        // or consumer is created.
        System.setProperty("MIST_IDENTITY_HOST", agent.getAddress());
        // The gateway accepts one key pair, ak1/sk1, the same pair the gateway-published providers
        // pass as parameters.
        GatewayServer gateway = new GatewayServer(Collections.singletonMap("ak1", "sk1")).start();
        // Both gateway domains resolve to this one loopback gateway port.
        System.setProperty("antvip.GW_REGISTRY_CLOUD", "127.0.0.1:" + gateway.getPort());
        System.setProperty("antvip.GW_BOLT_CLOUD", "127.0.0.1:" + gateway.getPort());
        RegistryConfig gatewayRegistry = new RegistryConfig().setProtocol("gateway").setAddress("gw");

        // Port 0 lets the system choose; the direct URL below reads the port back from this same
        // config after export().
        ServerConfig accountServer = new ServerConfig().setPort(0);
        // The dynamicAlias "drm" parameter is set on both this provider and the account consumer.
        new ProviderConfig<Account>().setInterfaceId(Account.class.getName()).setAppName(APP)
            .setRef(new AccountImpl()).setServer(accountServer).setParameter("dynamicAlias", "drm")
            .setRegistry(gatewayRegistry).setParameter("gateway.ak", "ak1").setParameter("gateway.sk", "sk1")
            .setParameter("gateway.host", "account.example").export();
        ServerConfig[] echoServers = { new ServerConfig().setPort(0), new ServerConfig().setPort(0) };
        String[] groups = { "dev1", "dev2" };
        // Two Echo providers that differ only in group, dev1 and dev2; the first one is also
        // published to the gateway.
        for (int i = 0; i < 2; i++) {
            ProviderConfig<Echo> echo = new ProviderConfig<Echo>().setInterfaceId(Echo.class.getName())
                .setAppName(APP).setRef(new EchoImpl(groups[i])).setServer(echoServers[i]);
            if (i == 0) {
                echo.setRegistry(gatewayRegistry).setParameter("gateway.ak", "ak1")
                    .setParameter("gateway.sk", "sk1").setParameter("gateway.host", "echo.example");
            }
            echo.export();
        }
        System.out.println("published to the gateway: " + gateway.getPublished().keySet());

        // The direct URL bypasses every registry and goes straight to the account server's bolt
        // port.
        final Account account = new ConsumerConfig<Account>().setInterfaceId(Account.class.getName())
            .setAppName(APP).setParameter("dynamicAlias", "drm")
            .setDirectUrl("bolt://127.0.0.1:" + accountServer.getPort()).refer();
        print("balance", new Callable<Object>() {
            public Object call() {
                return account.balance("2001");
            }
        });
        print("close", new Callable<Object>() {
            public Object call() {
                return account.close("2001");
            }
        });
        print("transfer", new Callable<Object>() {
            public Object call() {
                return account.transfer("2001");
            }
        });
        // audit() always throws in AccountImpl, so each of the four answers shows whether the
        // provider's exception or some rule's refusal reached the caller.
        for (int i = 1; i <= 4; i++) {
            print("audit " + i, new Callable<Object>() {
                public Object call() {
                    return account.audit();
                }
            });
        }
        // The two report calls differ only in how long the provider sleeps, 50 ms and 1000 ms, so
        // a timeout between those values refuses only the second call.
        print("report 50ms", new Callable<Object>() {
            public Object call() {
                return account.report(50);
            }
        });
        print("report 1000ms", new Callable<Object>() {
            public Object call() {
                return account.report(1000);
            }
        });

        // the providers' addresses with their groups, as a registry would push them
        ConsumerConfig<Echo> echoConsumer = new ConsumerConfig<Echo>().setInterfaceId(Echo.class.getName())
            .setAppName(APP);
        final Echo echo = echoConsumer.refer();
        // The consumer has no registry and no direct URL, so its cluster gets the two providers
        // only from this injected "_DEFAULT" group; the group query parameter on each URL tags
        // each address.
        echoConsumer.getConsumerBootstrap().getCluster().getAddressHolder().updateProviders(new ProviderGroup(
            "_DEFAULT", Arrays.asList(ProviderHelper.toProviderInfo("bolt://127.0.0.1:" + echoServers[0].getPort()
                                                                    + "?group=dev1"),
                ProviderHelper.toProviderInfo("bolt://127.0.0.1:" + echoServers[1].getPort() + "?group=dev2"))));
        // Six calls give the router several chances to choose between the dev1 and dev2 providers;
        // each answer names the group that served it.
        for (int i = 1; i <= 6; i++) {
            print("where " + i, new Callable<Object>() {
                public Object call() {
                    return echo.where();
                }
            });
        }

        // This consumer uses only the gateway registry, and its addresses are read from the
        // "gateway" group of its address holder.
        ConsumerConfig<Echo> viaGateway = new ConsumerConfig<Echo>().setInterfaceId(Echo.class.getName())
            .setAppName(APP).setRegistry(gatewayRegistry);
        viaGateway.refer();
        System.out.println("gateway addresses: "
                           + viaGateway.getConsumerBootstrap().getCluster().getAddressHolder()
                               .getProviderInfos("gateway"));

        RegistryHttpServer registryEndpoints = new RegistryHttpServer().start();
        // A confreg URL that is already given takes precedence over the local registry endpoints.
        if (System.getProperty("com.alipay.confreg.url") == null) {
            System.setProperty("com.alipay.confreg.url", "127.0.0.1:" + registryEndpoints.getPort());
        }
        // The "dsr" transmit registry is looked up by name and has to be initialized before the
        // launcher uses it.
        TransmitRegistry dsr = ExtensionLoaderFactory.getExtensionLoader(TransmitRegistry.class).getExtension("dsr");
        dsr.init(new RegistryConfig().setProtocol("dsr"));
        // Cast to the default implementation, whose isTransmitting and getAddresses calls are used
        // below.
        DefaultTransmitLauncher launcher = (DefaultTransmitLauncher) ExtensionLoaderFactory.getExtensionLoader(
            TransmitLauncher.class).getExtension("default");
        // load() must come before startTransmit() for the same application name.
        launcher.setRegistry(dsr).load(APP, new TransmitConfig());
        launcher.startTransmit(APP);
        System.out.println("transmit of " + APP + (launcher.isTransmitting(APP) ? " open" : " closed") + " through "
                           + ConfregClient.getRegistryClient(APP).getClass().getSimpleName() + ": "
                           + launcher.getAddresses(APP));
        registryEndpoints.stop();
        gateway.stop();
        agent.stop();
        // Ends the JVM, including any threads still running in the exported servers and consumers.
        System.exit(0);
    }

    /**
     * Catches only Exception, so a thrown Error still ends main().
     */
    private static void print(String call, Callable<Object> callable) {
        try {
            System.out.println(call + " -> " + callable.call());
        } catch (Exception e) {
            System.out.println(call + " refused: " + e);
        }
    }

    static class AccountImpl implements Account {
        public String balance(String uid) {
            return uid + ":100";
        }

        public String close(String uid) {
            return uid + ":closed";
        }

        public String transfer(String uid) {
            return uid + ":done";
        }

        public String audit() {
            // Always throws, whatever the DRM rules say.
            throw new IllegalStateException("audit failed");
        }

        public String report(int millis) {
            // Restores the interrupt flag and still returns the report text if the sleep is cut
            // short.
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "report after " + millis + "ms";
        }
    }

    static class EchoImpl implements Echo {
        /**
         * Returned by where(), so the caller's output shows which of the two providers served the
         * call.
         */
        private final String group;

        EchoImpl(String group) {
            this.group = group;
        }

        public String where() {
            return "provider of group " + group;
        }
    }
}
