/*
 * Fluent builder that gathers settings and applies them onto the ServerConfig given at creation,
 * rather than a new one. build mutates and returns that same instance. Connectors and root path
 * are applied only when they were set, while the thread count is always applied, defaulting to
 * 100. The resulting configuration is logged.
 */
package com.alipay.sofa.rest.server;

import com.alipay.sofa.rest.log.RestLoggerFactory;

import java.util.List;

import org.slf4j.Logger;

public class ServerConfigBuilder {

    private static final Logger        logger     = RestLoggerFactory
                                                      .getLogger(ServerConfigBuilder.class);
    private ServerConfig               serverConfig;
    private List<ServerConfig.Connector> connectors;
    private int                        threads    = 100;
    private String                     rootPath;

    protected ServerConfigBuilder(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public static ServerConfigBuilder create(ServerConfig serverConfig) {
        return new ServerConfigBuilder(serverConfig);
    }

    public ServerConfigBuilder setConnectors(List<ServerConfig.Connector> connectors) {
        this.connectors = connectors;
        return this;
    }

    public ServerConfigBuilder setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public ServerConfigBuilder setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public ServerConfig build() {
        if (connectors != null) {
            // Goes through setConnectors, so rest.ports overrides and the duplicate-port check
            // apply here too.
            serverConfig.setConnectors(connectors);
        }
        // A thread count of 0 or less makes build throw IllegalArgumentException, after any
        // connectors have already been applied to the config.
        serverConfig.setExecutorThreadCount(threads);
        if (rootPath != null) {
            serverConfig.setRootResourcePath(rootPath);
        }
        logger.info(serverConfig.toString());
        return serverConfig;
    }

}
