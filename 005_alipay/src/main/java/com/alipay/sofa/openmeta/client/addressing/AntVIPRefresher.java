package com.alipay.sofa.openmeta.client.addressing;

import java.util.List;

/**
 * Keeps the servers of VIP domains up to date and tells the registered callbacks.
 */
public interface AntVIPRefresher {

    List<String> getServers(AntVIPConfiguration configuration);

    void register(AntVIPConfiguration configuration, RefreshCallback callback);

    void unregister(AntVIPConfiguration configuration, RefreshCallback callback);

    interface RefreshCallback {

        void call(AntVIPConfiguration configuration, List<String> servers);
    }
}
