/*
 * Key-value store that one node selection passes to routing and load balancing.
 */
package com.alipay.sofa.rest.registry.core;

/**
 * <pre>
 * 集群选择运行上下文
 * </pre>
 * 
 */
public interface Context {

    Object put(final String key, final Object value);

    Object get(final String key);

    boolean containsKey(final Object key);

    Object[] getKeys();

    Object remove(final Object key);

}
