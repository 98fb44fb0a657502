/*
 * Keeps a process-wide list of HSFSerializerFactory instances and, when asked to clear caches for
 * a class loader, passes that loader to every registered factory.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HSFSerializerFactorySerializerCacheCleaner implements RemotingCacheCleaner {
    /**
     * serializerFactory list
     */
    private static final List<HSFSerializerFactory> factories = new CopyOnWriteArrayList<HSFSerializerFactory>();

    /**
     * register
     *
     * @param hsfSerializerFactory HSFSerializerFactory
     */
    static void registerSerializerFactory(HSFSerializerFactory hsfSerializerFactory) {
        // Duplicates are not filtered, so a factory registered twice is cleared twice.
        factories.add(hsfSerializerFactory);
    }

    public void clearCache(Object classloader) {
        for (HSFSerializerFactory factory : factories) {
            factory.clearCacheByClassloader(classloader);
        }
    }
}
