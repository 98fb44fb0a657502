/*
 * Holds the settings a client is built from, filled in by ClientOption callbacks. Each static
 * with* factory captures one value and returns a ClientOption whose configOption writes that value
 * into one private field. Fields that no option sets stay null or 0. AbstractOpenMetaClient reads
 * only the logger and selector from here, so the addressing, cache capacity and expiry are stored
 * but not read there.
 */
package com.alipay.openmeta.client;

import org.slf4j.Logger;

/**
 * Options for initializing or configuring {@see OpenMetaClient}
 */
public class ClientOptions {

    private Logger                logger;
    private ServerAddressing      serverAddressing;
    private ServerSelector        serverSelector;
    /**
     * Stays 0 unless withSchemaCacheCapcity is applied.
     */
    private int schemaCacheCapacity;
    /**
     * Stored exactly as given; this class sets no unit for it.
     */
    private long cacheExpiredTimeAfterAccess;

    public Logger getLogger() {
        return logger;
    }

    public ServerAddressing getServerAddressing() {
        return serverAddressing;
    }

    public ServerSelector getServerSelector() {
        return serverSelector;
    }

    public int getSchemaCacheCapacity() {
        return schemaCacheCapacity;
    }

    public long getCacheExpiredTimeAfterAccess() {
        return cacheExpiredTimeAfterAccess;
    }

    /**
     * The logger is captured now and assigned only when the client applies its options. Passing
     * null leaves the client on its own default logger.
     */
    public static ClientOption withLogger(final Logger logger) {
        return new ClientOption() {

            @Override
            public void configOption(ClientOptions options) {
                options.logger = logger;
            }
        };
    }

    /** Set serverAddressing for getting the server list */
    public static ClientOption withServerAddressing(final ServerAddressing serverAddressing) {
        return new ClientOption() {

            @Override
            public void configOption(ClientOptions options) {
                options.serverAddressing = serverAddressing;
            }
        };
    }

    /** Set serverSelector for choosing one server after get server list by {@see ServerAddressing} */
    public static ClientOption withServerSelector(final ServerSelector serverSelector) {
        // Passing null here makes the client fall back to a new RoundRobinServerSelector.
        return new ClientOption() {

            @Override
            public void configOption(ClientOptions options) {
                options.serverSelector = serverSelector;
            }
        };
    }

    /** Configure the capacity of schema cache */
    public static ClientOption withSchemaCacheCapcity(final int capacity) {
        return new ClientOption() {

            @Override
            public void configOption(ClientOptions options) {
                options.schemaCacheCapacity = capacity;
            }
        };
    }

    /** Configure the expired time of any cache entry of client */
    public static ClientOption withCacheExpiredTimeAfterAccess(final long expired) {
        return new ClientOption() {

            @Override
            public void configOption(ClientOptions options) {
                options.cacheExpiredTimeAfterAccess = expired;
            }
        };
    }
}
