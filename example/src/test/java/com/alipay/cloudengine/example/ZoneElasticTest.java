package com.alipay.cloudengine.example;

import com.alipay.cloudengine.example.sample.SampleRpcService;
import com.alipay.cloudengine.example.sample.SampleRpcServiceImpl;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.core.invoke.AlipayRpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.elastic.ElasticRequest;
import com.alipay.sofa.rpc.elastic.ElasticService;
import com.alipay.sofa.rpc.elastic.api.ElasticClient;
import com.alipay.sofa.rpc.ldc.LdcProviderDrmHolder;
import com.alipay.sofa.rpc.standin.GatewayServer;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.api.client.param.ReferenceParam;
import com.alipay.sofa.runtime.api.client.param.ServiceParam;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The container started on a machine of zone RZ00A in zone mode, with the
 * sample application deployed.
 */
public class ZoneElasticTest {
    static CloudEngineLauncher launcher;
    static String              deployOutput;
    static Greeter             greeter;

    public interface Greeter {
        String greet(String uid);
    }

    public static class ZonedGreeter implements Greeter {
        public String greet(String uid) {
            return "served " + uid;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ContainerTest.loopbackRpcPorts();
        // user ids ending 00-49 live in RZ00A, 50-99 in the elastic zone RZ00B
        System.setProperty("zmode", "true");
        System.setProperty("com.alipay.ldc.zone", "RZ00A");
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;RZ00B:SH:50-99:elastic;GZ00A:HZ");
        System.setProperty("zonemng_zone_url", "127.0.0.1");
        // the sample's RPC service is to be published in G zones only
        System.setProperty("zoneclient.publish." + SampleRpcServiceImpl.class.getName(), "GZONE");
        System.setProperty("zoneclient.route." + Greeter.class.getName() + ".greet", "0");
        // the elastic pool's VIP resolves to this machine's TR server
        System.setProperty("antvip.sample-pool.vip.example", "127.0.0.1:" + System.getProperty("rpc_tr_port"));
        launcher = new CloudEngineLauncher(new File(System.getProperty("cloudengine.test.home",
            "target/cloudengine-test")));
        launcher.start();
        deployOutput = ContainerTest.captured(new Runnable() {
            public void run() {
                try {
                    launcher.deploy(new File(System.getProperty("sample.ace", "target/sample.ace")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // a service and a reference of the application over TR, as its client API makes them
        ClientFactory clients = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext("sample")
            .getClientFactory();
        ServiceParam service = new ServiceParam();
        service.setInterfaceType(Greeter.class);
        service.setUniqueId("zoned");
        service.setInstance(new ZonedGreeter());
        service.addBindingParam(new TrBindingParam());
        ((ServiceClient) clients.getClient(ServiceClient.class)).service(service);
        ReferenceParam<Greeter> reference = new ReferenceParam<Greeter>();
        reference.setInterfaceType(Greeter.class);
        reference.setUniqueId("zoned");
        reference.setLocalFirst(false);
        reference.setBindingParam(new AlipayTrBindingParam());
        greeter = ((ReferenceClient) clients.getClient(ReferenceClient.class)).reference(reference);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (launcher != null && ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted()) {
            launcher.shutdown();
        }
    }

    @Test
    public void zoneClientStartsAndJudgesPublishing() {
        assertTrue(deployOutput, deployOutput.contains("sample Started in CloudEngine"));
        // the zone client's start listener set up the application's route strategy and LDC switches
        assertNotNull(DefaultRouteStrategyFactory.getInstance().getZoneRouteStrategy("sample"));
        assertEquals(1, DRMClient.getInstance().push("com.alipay.zoneclient.ldc.switch.sample",
            "ldcVipSwitch", "true"));
        // an R-zone machine leaves the G-zone service unpublished, so the sample's remote calls find no provider
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        launcher.command("ser", new PrintStream(out, true));
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains(
            "[ws] [tr] <true> <activated> service:" + SampleRpcService.class.getName()));
        assertTrue(LocalConfigServer.getInstance().zoneData(SampleRpcService.class.getName() + ":1.0")
            .isEmpty());
        assertFalse(deployOutput.contains("sample tr reference says"));

        // a call for a user of this zone: the zone handlers pick the provider of the user's zone, and the call's
        // trace context carries the zone tags; the reference subscribed to its addresses through the LDC registry hook
        AddressUtil.getRpcHandlerTrace().clear();
        assertEquals("served 2088000000000012", greeter.greet("2088000000000012"));
        RpcLogContext call = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        assertEquals("RZ00A RZ00A 2088000000000012 HZ", call.getCallerZone() + " " + call.getTargetZone()
                                                       + " " + call.getUid() + " " + call.getTargetCity());
        assertTrue(AddressUtil.getRpcHandlerTrace().contains("CFS"));
        assertEquals(1, SubscriberRegistrar.unRegister(Greeter.class.getName() + ":1.0:zoned"));

        // the LDC publish decision: of two providers, the one meant for G zones is not registered from this zone
        GatewayServer gateway = new GatewayServer(Collections.singletonMap("ak1", "sk1")).start();
        System.setProperty("antvip.GW_REGISTRY_CLOUD", "127.0.0.1:" + gateway.getPort());
        System.setProperty("com.alipay.instanceid", "instance-1");
        LdcProviderDrmHolder.getInstance();
        assertEquals(1, DRMClient.getInstance().push("com.alipay.sofa.rpc.ldc.route.drm.config",
            "publishConfig", "[{\"serviceName\":\"" + Greeter.class.getName() + ":1.0\",\"cell\":\"GZ\"},"
                             + "{\"serviceName\":\"" + Runnable.class.getName() + ":1.0\",\"cell\":\"RZ\"}]"));
        for (Class<?> api : new Class<?>[] { Greeter.class, Runnable.class }) {
            new ProviderConfig<Object>().setInterfaceId(api.getName()).setAppName("sample").setRef(new ZonedGreeter())
                .setServer(new ServerConfig().setPort(0)).setRegistry(new RegistryConfig().setProtocol("gateway")
                    .setAddress("gw")).setParameter("gateway.ak", "ak1").setParameter("gateway.sk", "sk1")
                .setParameter("gateway.host", "sample.example").export();
        }
        assertEquals(Collections.singleton(Runnable.class.getName() + ":1.0@bolt"), gateway.getPublished().keySet());
        gateway.stop();
    }

    @Test
    public void elasticCallIsForwarded() throws Exception {
        System.setProperty("zoneclient.elastic.services", Greeter.class.getName() + ":1.0:zoned");
        final ElasticService pool = ElasticClient.proxy;
        final List<String> forwarded = new ArrayList<String>();
        ElasticClient.proxy = (ElasticService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ElasticService.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    forwarded.add(((ElasticRequest) a[0]).getMethodName() + " "
                                  + ((ElasticRequest) a[0]).getMethodArgs()[0]);
                    return m.invoke(pool, a);
                }
            });
        // a user of the own zone is served here
        assertEquals("served 2088000000000012", greeter.greet("2088000000000012"));
        assertTrue(forwarded.isEmpty());
        // a call sent to this zone for a user of the elastic zone: the server forwards it to the
        // elastic pool, reached over its VIP (forced across cities)
        DRMClient.getInstance().push("com.alipay.zoneclient.ldc.switch.sample", "cityVipSwitch", "true");
        LdcInfo ldcInfo = new LdcInfo();
        ldcInfo.setTargetZone("RZ00A");
        ldcInfo.setUid("2088000000000077");
        AlipayRpcInvokeContext.setLdcInfo(ldcInfo);
        assertEquals("served 2088000000000077", greeter.greet("2088000000000077"));
        assertEquals("[greet 2088000000000077]", forwarded.toString());
    }
}
