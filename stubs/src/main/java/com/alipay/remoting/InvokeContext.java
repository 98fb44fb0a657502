/* Stand-in for the remoting layer's per-call context: a map of values carried beside one call. */
package com.alipay.remoting;

import java.util.concurrent.ConcurrentHashMap;

public class InvokeContext {

    /** key of the custom serializer code (a byte) that the caller selects */
    public static final String                      BOLT_CUSTOM_SERIALIZER = "bolt.invoke.custom.serializer";

    /** key of the TB remoting serialization code (a byte) of a call sent as a TR protocol frame */
    public static final String                      TR_SERIALIZE_PROTOCOL  = "tr.invoke.serialize.protocol";

    private final ConcurrentHashMap<String, Object> context                = new ConcurrentHashMap<String, Object>();

    public void put(String key, Object value) {
        if (key != null && value != null) {
            context.put(key, value);
        }
    }

    public void putIfAbsent(String key, Object value) {
        if (key != null && value != null) {
            context.putIfAbsent(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) context.get(key);
    }

    public void clear() {
        context.clear();
    }
}
