/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.client;

import com.alipay.sofa.runtime.api.client.ClientFactory;

public interface ClientFactoryInternal extends ClientFactory {
    void registerClient(Class<?> clientType, Object client);
}
