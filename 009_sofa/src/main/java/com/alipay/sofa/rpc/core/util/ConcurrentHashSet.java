/*
 * Keeps the elements as keys of a ConcurrentHashMap, each mapped to Boolean.TRUE, so add, remove
 * and contains need no lock.
 */
package com.alipay.sofa.rpc.core.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set that many threads can change at once.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    @Override
    public boolean add(E e) {
        // put returns the previous value, so null means the element was new; a null element
        // throws, because ConcurrentHashMap rejects null keys.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
