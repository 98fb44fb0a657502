/* Stand-in for the RPC core's "rest" server. REST services are served by the REST plug-in, not by the RPC core,
 * so this server keeps its registrations and refuses to start. */
package com.alipay.sofa.rpc.server.rest;

import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.FilterChain;
import com.alipay.sofa.rpc.server.Server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Extension("rest")
public class RestServer implements Server {

    private final Map<ProviderConfig<?>, FilterChain> processors = new ConcurrentHashMap<ProviderConfig<?>, FilterChain>();

    private ServerConfig                              serverConfig;

    @Override
    public void init(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("REST services are served by the REST plug-in");
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void stop() {
    }

    @Override
    public String getProtocol() {
        return serverConfig == null ? "rest" : serverConfig.getProtocol();
    }

    @Override
    public void registerProcessor(ProviderConfig<?> providerConfig, FilterChain chain) {
        processors.put(providerConfig, chain);
    }

    @Override
    public void unRegisterProcessor(ProviderConfig<?> providerConfig) {
        processors.remove(providerConfig);
    }
}
