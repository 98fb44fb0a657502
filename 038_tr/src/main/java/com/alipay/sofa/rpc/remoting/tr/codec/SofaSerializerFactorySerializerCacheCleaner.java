/*
 * Keeps a process-wide list of the Hessian serializer factories that SofaRpcSerialization's
 * constructor registers. On clearCache, each listed factory that is an HSFSerializerFactory drops
 * what it cached for the given class loader; factories of other types are skipped.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.caucho.hessian.io.SerializerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drops the cached serializers of an application's classes from the serializer factories of the
 * remoting-layer TR serialization (SofaRpcSerialization).
 */
public class SofaSerializerFactorySerializerCacheCleaner implements RemotingCacheCleaner {

    /**
     * Copy-on-write, so registration by a new serializer and iteration in clearCache can run at
     * the same time; entries are never removed here and duplicates are kept.
     */
    private static final List<SerializerFactory> factories = new CopyOnWriteArrayList<SerializerFactory>();

    static void registerSerializerFactory(SerializerFactory serializerFactory) {
        factories.add(serializerFactory);
    }

    public void clearCache(Object classloader) {
        for (SerializerFactory factory : factories) {
            if (factory instanceof HSFSerializerFactory) {
                ((HSFSerializerFactory) factory).clearCacheByClassloader(classloader);
            }
        }
    }
}
