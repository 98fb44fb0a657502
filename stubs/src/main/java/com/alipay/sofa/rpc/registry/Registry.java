/* Stand-in for the RPC core's registry: publishes services and subscribes references. Implementations are
 * loaded by protocol name through the extension loader, with the RegistryConfig as constructor argument. */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extensible;

import java.util.List;

@Extensible(singleton = false)
public abstract class Registry {

    protected final RegistryConfig registryConfig;

    protected Registry(RegistryConfig registryConfig) {
        this.registryConfig = registryConfig;
    }

    public RegistryConfig getRegistryConfig() {
        return registryConfig;
    }

    public abstract void init();

    public abstract boolean start();

    public abstract void register(ProviderConfig config);

    public abstract void unRegister(ProviderConfig config);

    public abstract void batchUnRegister(List<ProviderConfig> configs);

    public abstract List<ProviderGroup> subscribe(ConsumerConfig config);

    public abstract void unSubscribe(ConsumerConfig config);

    public abstract void batchUnSubscribe(List<ConsumerConfig> configs);

    public abstract void destroy();
}
