/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.client.impl;

import com.alipay.sofa.runtime.spi.client.ClientFactoryInternal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientFactoryImpl implements ClientFactoryInternal {
    private final Map<Class<?>, Object> clients = new ConcurrentHashMap<Class<?>, Object>();

    @Override
    public void registerClient(Class<?> clientType, Object client) {
        clients.put(clientType, client);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getClient(Class<T> clazz) {
        return (T) clients.get(clazz);
    }
}
