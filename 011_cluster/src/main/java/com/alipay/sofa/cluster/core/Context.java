/*
 * Key-value store passed through routing and load balancing; select puts the selection key in it.
 */
package com.alipay.sofa.cluster.core;

/**
 * 类似HttpServletRequest
 *
 */
public interface Context {

    public Object put(String key, Object value);

    public Object get(String key);

    public boolean containsKey(Object key);

    public Object[] getKeys();

    public Object remove(Object key);
}
