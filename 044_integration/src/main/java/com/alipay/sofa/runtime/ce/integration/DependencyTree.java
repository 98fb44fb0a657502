package com.alipay.sofa.runtime.ce.integration;

import java.util.Set;

/**
 * Objects keyed by name that wait for other keys; an object is resolved once every key it waits
 * for is resolved.
 */
public interface DependencyTree<K, T> {
    void add(K key, T object, Set<K> requires);

    class Entry<K, T> {
        private final K      key;
        private final T      object;
        private final Set<K> waitsFor;

        public Entry(K key, T object, Set<K> waitsFor) {
            this.key = key;
            this.object = object;
            this.waitsFor = waitsFor;
        }

        public K getKey() {
            return key;
        }

        public T getObject() {
            return object;
        }

        public Set<K> getWaitsFor() {
            return waitsFor;
        }
    }
}
