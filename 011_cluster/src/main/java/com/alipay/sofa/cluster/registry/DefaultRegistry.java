package com.alipay.sofa.cluster.registry;

import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default registry
 *
 */
@Singleton
public class DefaultRegistry extends AbstractRegistry implements RegistryService.SubscribeCallback {

    /**
     * key as archive key, value as node list
     */
    private Map<Object, List<Node>> records = new ConcurrentHashMap<Object, List<Node>>();

    /**
     * get nodes list by key
     *
     * @param key the key
     * @return the list
     */
    @Override
    public List<Node> get(Object key) {
        // ConcurrentHashMap.get throws on a null key, so a null key is answered with null instead.
        if (key == null) {
            return null;
        }

        // Returns null for a key that was never registered.
        return records.get(key);
    }

    /**
     * define currentNodes in {@link AbstractRegistry#getCurrentNodes}
     *
     * @param key
     * @param nodeList
     */
    @Override
    public void doRegister(Object key, List<Node> nodeList) {
        // ConcurrentHashMap rejects null keys and values. In the refresh task that exception is
        // caught and only logged.
        records.put(key, nodeList);
    }

    /**
     * get current nodes for generating event param
     *
     * @param serviceKey the serviceKey
     * @return List<Node>
     */
    @Override
    protected List<Node> getCurrentNodes(Object serviceKey) {
        return records.get(serviceKey);
    }

    @Override
    public void repeatNotify() {
    }

    /**
     * notify callback, refresh the information
     *
     * @param dataId
     * @param datas
     */
    @Override
    public void notify(String dataId, List<RegistryService.Data> datas) {
        // A null list is ignored, but an empty list replaces the stored nodes with an empty list.
        if (datas == null) {
            return;
        }
        List<Node> nodes = new ArrayList<Node>();
        for (RegistryService.Data data : datas) {
            // Each Data becomes a new Node, and the data id is used as the node name.
            Node node = new Node();
            node.setProtocol(data.getProtocol());
            node.setIp(data.getIp());
            node.setPort(data.getPort());
            node.setHost(data.getHost());
            node.setName(data.getId());
            node.setMetadatas(data.getMetadatas());
            nodes.add(node);
        }

        // 更新缓存， nodes 同时包含 ip 和 host
        register(dataId, nodes);
    }
}
