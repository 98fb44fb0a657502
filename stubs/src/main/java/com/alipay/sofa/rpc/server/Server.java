/* Stand-in for the RPC core's server: carries calls of the services registered on it. Implementations are
 * loaded by protocol name through the extension loader. */
package com.alipay.sofa.rpc.server;

import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.Extensible;
import com.alipay.sofa.rpc.filter.FilterChain;

@Extensible(singleton = false)
public interface Server {

    void init(ServerConfig serverConfig);

    void start();

    boolean isStarted();

    void stop();

    String getProtocol();

    void registerProcessor(ProviderConfig<?> providerConfig, FilterChain chain);

    void unRegisterProcessor(ProviderConfig<?> providerConfig);
}
