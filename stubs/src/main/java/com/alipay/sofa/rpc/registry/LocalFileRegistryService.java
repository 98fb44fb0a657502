/* Stand-in for the RPC core's local-file registry, the runtime listener that the RPC plug-in's Guice module binds
 * under the name "localregistryPubfile": nothing in the program injects it under that name or hands it the
 * runtime's events, so it takes none. */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

public class LocalFileRegistryService implements SofaRuntimeEventListener {

    private static final LocalFileRegistryService INSTANCE = new LocalFileRegistryService();

    public static LocalFileRegistryService getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return false;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
