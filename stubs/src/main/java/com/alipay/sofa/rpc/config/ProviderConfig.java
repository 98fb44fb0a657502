/* Stand-in for the RPC core's service settings: the implementation and the servers it is published on. */
package com.alipay.sofa.rpc.config;

import com.alipay.sofa.rpc.bootstrap.ProviderBootstrap;

import java.util.ArrayList;
import java.util.List;

public class ProviderConfig<T> extends AbstractInterfaceConfig<T, ProviderConfig<T>> {

    private static final long              serialVersionUID = 1L;

    private transient T                    ref;

    private List<ServerConfig>             server           = new ArrayList<ServerConfig>();

    private transient ProviderBootstrap<T> bootstrap;

    public T getRef() {
        return ref;
    }

    public ProviderConfig<T> setRef(T ref) {
        this.ref = ref;
        return this;
    }

    public List<ServerConfig> getServer() {
        return server;
    }

    public ProviderConfig<T> setServer(List<ServerConfig> server) {
        this.server = server;
        return this;
    }

    public ProviderConfig<T> setServer(ServerConfig serverConfig) {
        this.server = new ArrayList<ServerConfig>();
        this.server.add(serverConfig);
        return this;
    }

    public synchronized void export() {
        if (bootstrap == null) {
            // This stub builds the bootstrap directly; the RPC core looks up a bootstrap extension
            // by name instead.
            bootstrap = new ProviderBootstrap<T>(this);
        }
        bootstrap.export();
    }

    public synchronized void unExport() {
        if (bootstrap != null) {
            bootstrap.unExport();
        }
    }
}
