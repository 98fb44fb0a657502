package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.alipay.sofa.cluster.router.rule.Rule;
import com.alipay.sofa.cluster.router.rule.implementation.LocalFirstRule;
import com.alipay.sofa.cluster.router.rule.implementation.TestURLRule;
import com.alipay.sofa.cluster.router.rule.implementation.VipFirstRule;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Nodes a registry hands to the engine's cache are routed by the rules.
 */
public class ClusterEngineTest {

    /** a registry of this JVM: subscribing hands the stored data to the engine's cache */
    public static class MemoryRegistryService implements RegistryService {
        private final Map<String, List<Data>> published = new HashMap<String, List<Data>>();
        @Inject
        private SubscribeCallback             callback;

        public void register(Key key, Data... datas) {
            published.put(key.name(), Arrays.asList(datas));
        }

        public void subscribe(Key key) {
            callback.notify(key.name(), published.get(key.name()));
        }
    }

    @Test
    public void registryNodesAreRouted() throws Exception {
        ClusterEngine engine = new ClusterEngine(MemoryRegistryService.class);
        RegistryService.Data data = new RegistryService.Data();
        data.setIp("node.test");
        data.setPort(9001);
        RegistryService.Key key = new RegistryService.Key("cluster.a.Service");
        engine.getRegistryService().register(key, data);
        engine.getRegistryService().subscribe(key);
        for (int i = 0; i < 100 && engine.getCluster(key.name()).getNodes() == null; i++) {
            Thread.sleep(20);
        }
        Assert.assertEquals("node.test", engine.select(key.name()).getIp());

        Context context = new SelectionContext();
        context.put(ClusterConstant.VIP_URL, "http://vip.test:8080");
        Assert.assertEquals("vip.test", engine.select(key.name(), context).getIp());

        engine.setRouteRules(new Rule[] { new LocalFirstRule(), new TestURLRule(),
                new VipFirstRule() });
        context.put(ClusterConstant.TEST_URL, "http://test.url:7070");
        Assert.assertEquals(7070, engine.select(key.name(), context).getPort());
    }
}
