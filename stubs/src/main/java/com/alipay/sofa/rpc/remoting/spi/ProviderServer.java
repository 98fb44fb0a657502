/* Stand-in for the RPC core's provider-server SPI: the server of one protocol that serves the published providers. */
package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface ProviderServer {

    void startServer();

    void stopServer();

    void registerProvider(ServiceMetadata metadata);

    void unregisterProvider(ServiceMetadata metadata);
}
