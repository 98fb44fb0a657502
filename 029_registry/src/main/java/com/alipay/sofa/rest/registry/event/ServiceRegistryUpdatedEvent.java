package com.alipay.sofa.rest.registry.event;

import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * @description: 注册表发生变更事件
 */
public class ServiceRegistryUpdatedEvent extends EventObject {

    /**
     * Registry key whose nodes changed; CacheRefreshListener evicts the cached route for this key.
     */
    private Object                       key;

    private Map<String, List<Node>>      oldNodes;

    /**
     * Constructs a prototypical Event.
     *
     * @param source The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public ServiceRegistryUpdatedEvent(Object source) {
        super(source);
    }

    /**
     * The new node map becomes the event source, so getSource() returns it and it must not be
     * null.
     */
    public ServiceRegistryUpdatedEvent(Object key, Map<String, List<Node>> nodeList) {
        this(nodeList);
        this.key = key;
    }

    public ServiceRegistryUpdatedEvent(Object key, Map<String, List<Node>> newNodes,
                                       Map<String, List<Node>> oldNodes) {
        this(key, newNodes);
        // Old nodes stay null unless this three-argument constructor is used.
        this.oldNodes = oldNodes;
    }

    public Map<String, List<Node>> getOldNodes() {
        return oldNodes;
    }

    public Object getKey() {
        return key;
    }
}
