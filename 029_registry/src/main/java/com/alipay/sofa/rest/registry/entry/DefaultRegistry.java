/*
 * Holds the latest zone-to-nodes map for each key in memory and also acts as the subscription
 * callback. notify turns pushed Data into Node objects and feeds them through the inherited
 * asynchronous register, keyed by the pushed data id. get serves the current zone's nodes first
 * and otherwise merges every zone.
 */
package com.alipay.sofa.rest.registry.entry;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultRegistry extends AbstractRegistry implements RegistryService.SubscribeCallback{
    private final static Logger            logger = LoggerFactory.getLogger(DefaultRegistry.class);

    /**
     * Each key maps to the whole zone map from its latest update, which is replaced rather than
     * merged.
     */
    private Map<Object, Map<String, List<Node>>> records = new ConcurrentHashMap<Object, Map<String, List<Node>>>();

    @Override
    public List<Node> get(Object key) {
        // Checked first because ConcurrentHashMap rejects a null lookup key with an exception.
        if(key == null){
            return null;
        }
        Map<String, List<Node>> zonedatas = records.get(key);
        logger.info("all zone nodes:" + zonedatas);
        List<Node> nodes;
        if(zonedatas != null && !zonedatas.isEmpty()){
            // nodes of the current zone are preferred unless disabled; otherwise all zones are merged
            String zoneFirst = System.getProperty("com.alipay.sofa.rest.registry.address.zone.first", "true");
            String zone = System.getProperty("com.alipay.ldc.zone");
            logger.info("current zone:" + zone);
            // Zone-first is on unless the property is set to anything other than "true". Take
            // records {"z1":[a], "z2":[b]} with zone "z1": get returns [a]. If "z1" were missing
            // or empty it would fall through and return the merged [b].
            if("true".equals(zoneFirst) && zone != null && zone.length()>0){
                // The stored list itself is returned, not a copy.
                nodes = zonedatas.get(zone);
                if(nodes != null && !nodes.isEmpty()) {
                    logger.info("current zone nodes:" + nodes);
                    return nodes;
                }
            }
            // The merged order follows the zone map's iteration order, which a HashMap built by
            // notify does not fix.
            nodes = new ArrayList<Node>();
            for(List<Node> zoneNodes:zonedatas.values()){
                nodes.addAll(zoneNodes);
            }
            return nodes;
        }else{
            // Both an unknown key and a key registered with an empty zone map give null.
            return null;
        }
    }

    @Override
    public void doRegister(Object key, Map<String, List<Node>> zoneNodes) {
        // Runs on the pool thread and replaces the previous zone map for the key wholesale.
        records.put(key, zoneNodes);
    }

    @Override
    protected Map<String, List<Node>> getCurrentNodes(Object serviceKey) {
        return records.get(serviceKey);
    }

    /**
     * A null push is ignored and keeps the existing nodes. Otherwise every zone, even one with no
     * nodes, is copied into the new map, so a push can empty the entries for a key.
     */
    @Override
    public void notify(String dataId, Map<String, List<RegistryService.Data>> datas) {
        if (datas == null) return;
        Map<String, List<Node>> map = new HashMap<String, List<Node>>();
        for (Map.Entry<String, List<RegistryService.Data>> dataEntry : datas.entrySet()) {
            List<Node> nodes = new ArrayList<Node>();
            for (RegistryService.Data data : dataEntry.getValue()) {
                Node node = new Node();
                node.setProtocol(data.getProtocol());
                node.setIp(data.getIp());
                node.setPort(data.getPort());
                node.setHost(data.getHost());
                node.setName(data.getId());
                node.setMetadatas(data.getMetadatas());
                nodes.add(node);
            }
            map.put(dataEntry.getKey(), nodes);
        }

        // The data id string becomes the registry key, so get must be called with that same
        // string. The update lands asynchronously.
        this.register(dataId, map);
    }

    @Override
    public void repeatNotify() {

    }

}
