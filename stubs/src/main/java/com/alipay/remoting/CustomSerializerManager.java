/* Stand-in for the remoting layer's registry of custom serializers by class name. */
package com.alipay.remoting;

import java.util.concurrent.ConcurrentHashMap;

public class CustomSerializerManager {

    private static final ConcurrentHashMap<String, CustomSerializer> CLASS_SERIALIZERS = new ConcurrentHashMap<String, CustomSerializer>();

    /**
     * Registering a class name a second time replaces its serializer here, while Bolt throws
     * instead.
     */
    public static void registerCustomSerializer(String className, CustomSerializer serializer) {
        CLASS_SERIALIZERS.put(className, serializer);
    }

    public static CustomSerializer getCustomSerializer(String className) {
        return className == null ? null : CLASS_SERIALIZERS.get(className);
    }

    public static void clear() {
        CLASS_SERIALIZERS.clear();
    }
}
