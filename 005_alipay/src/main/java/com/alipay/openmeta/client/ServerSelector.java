package com.alipay.openmeta.client;

import java.util.List;

/**
 * Picks one server from the given list on each call.
 */
public interface ServerSelector {

    /**
     * Select a metadata server.
     *
     * @param servers metadata server list
     * @return selected server
     */
    String select(List<String> servers);
}
