/* Stand-in for the RPC core's cache of the custom registries that bindings are published to: the ones registered by
 * the binding converters, by name; with none, bindings get no custom registry and use the core's own. */
package com.alipay.sofa.rpc.core.registry;

import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@com.google.inject.Singleton
public class RpcRegistryCacheServiceImpl implements RpcRegistryCacheService {

    private final Map<String, RpcRegistry> registries = new ConcurrentHashMap<String, RpcRegistry>();

    @Override
    public void registerRpcRegistry(RpcRegistry rpcRegistry) {
        if (rpcRegistry != null) {
            registries.put(rpcRegistry.getName() == null ? rpcRegistry.getClass().getName() : rpcRegistry.getName(),
                rpcRegistry);
        }
    }

    @Override
    public boolean isConfigedRpcRegistry() {
        return !registries.isEmpty();
    }

    @Override
    public List<RpcRegistry> getConfigedRpcRegistries() {
        return new ArrayList<RpcRegistry>(registries.values());
    }

    @Override
    public List<RpcRegistry> getDefaultRpcRegistries() {
        return Collections.emptyList();
    }

    @Override
    public RpcRegistry getConfigedRpcRegistry(String dataId) {
        return dataId == null ? null : registries.get(dataId);
    }
}
