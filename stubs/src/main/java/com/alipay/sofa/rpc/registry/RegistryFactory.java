/* Stand-in for the RPC core's registries: one per protocol and address, made by the extension loader. */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.ExtensionLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistryFactory {

    private static final Map<String, Registry> REGISTRIES = new ConcurrentHashMap<String, Registry>();

    public static synchronized Registry getRegistry(RegistryConfig registryConfig) {
        String key = registryConfig.getProtocol() + "@" + registryConfig.getAddress();
        Registry registry = REGISTRIES.get(key);
        if (registry == null) {
            registry = ExtensionLoader.getExtensionLoader(Registry.class).getExtension(registryConfig.getProtocol(),
                new Class[] { RegistryConfig.class }, new Object[] { registryConfig });
            registry.init();
            registry.start();
            REGISTRIES.put(key, registry);
        }
        return registry;
    }

    public static synchronized void destroyAll() {
        for (Registry registry : REGISTRIES.values()) {
            registry.destroy();
        }
        REGISTRIES.clear();
    }
}
