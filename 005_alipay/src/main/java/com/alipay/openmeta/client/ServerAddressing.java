package com.alipay.openmeta.client;

import java.util.List;

/**
 * Source of metadata server urls: config() returns the configured urls and addresses() the ones
 * currently available.
 */
public interface ServerAddressing {

    /**
     * Get server config
     *
     * @return server urls config
     */
    String config();

    /**
     * Get available server addresses.
     *
     * @return server addresses list
     */
    List<String> addresses();

    /**
     * Close the operation of server addressing.
     * @throws Exception
     */
    void close() throws Exception;
}
