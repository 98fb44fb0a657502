/*
 * Wraps Hessian's factory with per-class serializer and deserializer caches that can be emptied
 * per class loader. It also checks class names against a blacklist before deserializers are handed
 * out. Each instance registers itself with HSFSerializerFactorySerializerCacheCleaner when
 * constructed.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.hessian.NameBlackListFilterManager;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hessian serializer factory of the TR codecs. It keeps its own serializer and deserializer
 * caches so that those of an application can be dropped when it is undeployed, and it refuses
 * to build classes on the serialization blacklist.
 */
public class HSFSerializerFactory extends SerializerFactory {

    private final Map<Class<?>, Serializer>   serializers   = new ConcurrentHashMap<Class<?>, Serializer>();
    private final Map<Class<?>, Deserializer> deserializers = new ConcurrentHashMap<Class<?>, Deserializer>();

    public HSFSerializerFactory() {
        HSFSerializerFactorySerializerCacheCleaner.registerSerializerFactory(this);
    }

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        // Entries are keyed by Class object, so classes with the same name from different loaders
        // get separate entries.
        Serializer serializer = serializers.get(cl);
        if (serializer == null) {
            serializer = super.getSerializer(cl);
            serializers.put(cl, serializer);
        }
        return serializer;
    }

    @Override
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        // The blacklist is checked on every call, before the cache, so a class blocked after being
        // cached is still refused.
        checkBlackList(cl.getName());
        Deserializer deserializer = deserializers.get(cl);
        if (deserializer == null) {
            deserializer = super.getDeserializer(cl);
            deserializers.put(cl, deserializer);
        }
        return deserializer;
    }

    @Override
    public Deserializer getDeserializer(String type) throws HessianProtocolException {
        // A null type skips the check and goes straight to the base factory; lookups by name are
        // not cached here.
        if (type != null) {
            checkBlackList(type);
        }
        return super.getDeserializer(type);
    }

    protected void checkBlackList(String className) throws HessianProtocolException {
        if (NameBlackListFilterManager.isBlocked(className)) {
            throw new HessianProtocolException("class " + className
                                               + " is in the serialization blacklist");
        }
    }

    /**
     * Drops the cached serializers of the classes the given class loader defined.
     */
    public void clearCacheByClassloader(Object classloader) {
        clear(serializers, classloader);
        clear(deserializers, classloader);
    }

    /**
     * Matches by loader identity; e.g. clearing with null drops entries for classes whose
     * getClassLoader returns null, such as those of the bootstrap loader.
     */
    private void clear(Map<Class<?>, ?> cache, Object classloader) {
        // Removing through the key-set iterator is supported on ConcurrentHashMap and does not
        // fail if other threads change the map meanwhile.
        for (Iterator<Class<?>> it = cache.keySet().iterator(); it.hasNext();) {
            if (it.next().getClassLoader() == classloader) {
                it.remove();
            }
        }
    }
}
