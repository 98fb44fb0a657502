package com.alipay.sofa.rest.registry.core;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.common.event.EventListener;
import com.alipay.sofa.rest.registry.common.utils.NetworkUtil;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.entry.ConfregRegistryService;
import com.alipay.sofa.rest.registry.entry.DefaultRegistry;
import com.alipay.sofa.rest.registry.event.ServiceRegistryUpdatedEvent;
import com.alipay.sofa.rest.registry.loadbalance.strategy.implementation.RoundRobinStrategy;
import com.alipay.sofa.rest.registry.rule.Rule;
import com.alipay.sofa.rest.registry.rule.implementation.LocalFirstRule;
import com.alipay.sofa.rest.registry.rule.implementation.TestURLRule;
import com.alipay.sofa.rest.registry.rule.implementation.VipFirstRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * Addresses published to the registry reach the engine's cache, and the route rules and the load
 * balancer pick among them.
 */
public class ClusterEngineTest {

    private static RegistryService.Data data(String ip, int port) {
        RegistryService.Data data = new RegistryService.Data();
        data.setIp(ip);
        data.setPort(port);
        data.setId("svc");
        return data;
    }

    @Test
    public void publishedNodesAreRoutedAndBalanced() throws Exception {
        ClusterEngine engine = new ClusterEngine(ConfregRegistryService.class);
        final CountDownLatch updated = new CountDownLatch(1);
        engine.addListeners(new EventListener<ServiceRegistryUpdatedEvent>() {
            public Class<ServiceRegistryUpdatedEvent> supportsEventType() {
                return ServiceRegistryUpdatedEvent.class;
            }

            public void onEvent(ServiceRegistryUpdatedEvent event) {
                if ("cluster.test.Service".equals(event.getKey())) {
                    updated.countDown();
                }
            }
        });
        String localIp = NetworkUtil.getLocalAddress().getHostAddress();
        RegistryService registry = engine.getRegistryService();
        RegistryService.Key key = new RegistryService.Key("cluster.test.Service");
        // an address that only starts with the local one comes first
        registry.register("app", key, data(localIp + "0", 9001), data(localIp, 9002));
        registry.subscribe("app", key);
        Assert.assertTrue(updated.await(10, TimeUnit.SECONDS));

        Context localFirst = new SelectionContext();
        localFirst.put(ClusterConstant.LOCAL_FIRST, "true");
        Assert.assertEquals(9002, engine.select(key.name(), localFirst).getPort());

        Context vip = new SelectionContext();
        vip.put(ClusterConstant.VIP_URL, "http://vip.test:8080/ctx");
        Node vipNode = engine.select(key.name(), vip);
        Assert.assertEquals("vip.test", vipNode.getIp());
        Assert.assertEquals(8080, vipNode.getPort());
        Assert.assertEquals("/ctx", vipNode.getMetadatas().get(ClusterConstant.CONTEXT_PATH_KEY));

        engine.setRouteRules(new Rule[] { new LocalFirstRule(), new TestURLRule(),
                new VipFirstRule() });
        vip.put(ClusterConstant.TEST_URL, "http://test.url:7070");
        Assert.assertEquals("test.url", engine.select(key.name(), vip).getIp());

        engine.setLoadBalanceStrategy(new RoundRobinStrategy());
        Set<Integer> ports = new HashSet<Integer>();
        ports.add(engine.select(key.name()).getPort());
        ports.add(engine.select(key.name()).getPort());
        Assert.assertEquals(new HashSet<Integer>(Arrays.asList(9001, 9002)), ports);

        Assert.assertNull(engine.getLoadBalancer().chooseNode(
            engine.getCluster("nothing.published").getNodes(), new SelectionContext()));
    }

    @Test
    public void registryPrefersCurrentZone() throws Exception {
        DefaultRegistry registry = new DefaultRegistry();
        Map<String, List<RegistryService.Data>> zones = new HashMap<String, List<RegistryService.Data>>();
        zones.put("zoneA", Collections.singletonList(data("a.test", 1)));
        zones.put("zoneB", Collections.singletonList(data("b.test", 2)));
        registry.notify("zoned", zones);
        for (int i = 0; i < 100 && registry.get("zoned") == null; i++) {
            Thread.sleep(20);
        }
        Assert.assertEquals(2, registry.get("zoned").size());
        System.setProperty("com.alipay.ldc.zone", "zoneB");
        try {
            Assert.assertEquals("b.test", registry.get("zoned").get(0).getIp());
            System.setProperty("com.alipay.sofa.rest.registry.address.zone.first", "false");
            Assert.assertEquals(2, registry.get("zoned").size());
        } finally {
            System.clearProperty("com.alipay.ldc.zone");
            System.clearProperty("com.alipay.sofa.rest.registry.address.zone.first");
        }
    }
}
