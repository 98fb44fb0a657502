/* Stand-in for the RPC core's "bolt" server: a remoting server whose SofaRequests go to the filter chain of the
 * service they name. */
package com.alipay.sofa.rpc.server.bolt;

import com.alipay.remoting.rpc.RpcServer;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.FilterChain;
import com.alipay.sofa.rpc.server.Server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Extension("bolt")
public class BoltServer implements Server {

    private final Map<String, FilterChain>      invokers = new ConcurrentHashMap<String, FilterChain>();

    private final Map<String, ProviderConfig<?>> configs  = new ConcurrentHashMap<String, ProviderConfig<?>>();

    private ServerConfig                         serverConfig;

    private RpcServer                            remotingServer;

    /**
     * This only keeps the config. The RPC core's BoltServer also builds its business thread pool
     * in init, and this stub has no such pool.
     */
    @Override
    public void init(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    @Override
    public synchronized void start() {
        if (remotingServer == null) {
            remotingServer = new RpcServer(serverConfig.getHost(), serverConfig.getPort());
            remotingServer.registerUserProcessor(new BoltServerProcessor(this));
            remotingServer.start();
            serverConfig.setPort(remotingServer.port());
        }
    }

    @Override
    public boolean isStarted() {
        return remotingServer != null && remotingServer.isStarted();
    }

    @Override
    public synchronized void stop() {
        if (remotingServer != null) {
            remotingServer.stop();
            remotingServer = null;
        }
    }

    @Override
    public String getProtocol() {
        return serverConfig == null ? "bolt" : serverConfig.getProtocol();
    }

    @Override
    public void registerProcessor(ProviderConfig<?> providerConfig, FilterChain chain) {
        String name = ConfigUniqueNameGenerator.getUniqueName(providerConfig);
        invokers.put(name, chain);
        configs.put(name, providerConfig);
    }

    @Override
    public void unRegisterProcessor(ProviderConfig<?> providerConfig) {
        String name = ConfigUniqueNameGenerator.getUniqueName(providerConfig);
        invokers.remove(name);
        configs.remove(name);
    }

    public FilterChain findInvoker(String serviceName) {
        return serviceName == null ? null : invokers.get(serviceName);
    }

    public ProviderConfig<?> findConfig(String serviceName) {
        return serviceName == null ? null : configs.get(serviceName);
    }
}
