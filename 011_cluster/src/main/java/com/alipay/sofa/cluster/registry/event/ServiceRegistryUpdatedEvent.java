package com.alipay.sofa.cluster.registry.event;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.EventObject;
import java.util.List;

/**
 * The event source is the new node list, and getSource returns it. A null new list makes
 * construction throw IllegalArgumentException.
 */
public class ServiceRegistryUpdatedEvent extends EventObject {

    /**
     * the key
     */
    private Object key;

    /**
     * old Node list
     */
    private List<Node> oldNodes;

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
     * constructor
     *
     * @param serviceKey
     * @param nodes
     */
    public ServiceRegistryUpdatedEvent(Object serviceKey, List<Node> nodes) {
        this(nodes);
        this.key = serviceKey;
    }

    /**
     * constuctor
     * @param serviceKey
     * @param nodes
     * @param oldNodes
     */
    public ServiceRegistryUpdatedEvent(Object serviceKey, List<Node> nodes, List<Node> oldNodes) {
        this(serviceKey, nodes);
        // oldNodes is null on the first registration of a key and when the two-argument
        // constructor is used.
        this.oldNodes = oldNodes;
    }

    public List<Node> getOldNodes() {
        return oldNodes;
    }

    public Object getKey() {
        return key;
    }
}
