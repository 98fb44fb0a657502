/*
 * Holds the server's settings: a list of connectors, an executor thread count and a normalized
 * root resource path. The constructor installs one default connector through setConnectors, so the
 * rest.ports system property and the port conflict check apply to the default as well.
 * setConnectors overrides connector ports by position from that comma-separated property, stores
 * the list, then rejects any two connectors that share a port.
 */
package com.alipay.sofa.rest.server;

import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Server Configuration.
 *
 */
public class ServerConfig {

    private final static Logger logger = RestLoggerFactory.getLogger(ServerConfig.class);
    private List<Connector>     connectors;
    /**
     * Starts at 100; the setter accepts only values above 0.
     */
    private int                 executorThreadCount = 100;
    /**
     * Empty means no root; a non-empty value always starts with "/" and has no trailing slash.
     */
    private String              root                = "";

    public ServerConfig() {
        setConnectors(Lists.newArrayList(new Connector()));
    }

    public int getExecutorThreadCount() {
        return executorThreadCount;
    }

    public String getRootResourcePath() {
        return root;
    }

    /**
     * 
     * @see javax.ws.rs.ApplicationPath
     * 
     * @param  rootResourcePath rootResourcePath
     */
    public void setRootResourcePath(String rootResourcePath) {
        if (rootResourcePath == null) {
            return;
        }
        // Trace: " api/ " trims to "api/", gains a leading slash as "/api/", then loses the
        // trailing one as "/api". A lone "/" ends up as "", so it clears nothing and sets an empty
        // root.
        rootResourcePath = rootResourcePath.trim();
        if (rootResourcePath.length() == 0) {
            return;
        }
        if (!rootResourcePath.startsWith("/")) {
            rootResourcePath = "/" + rootResourcePath;
        }
        // Only one trailing slash is removed, so "//" becomes "/".
        if (rootResourcePath.endsWith("/")) {
            rootResourcePath = rootResourcePath.substring(0, rootResourcePath.length() - 1);
        }
        root = rootResourcePath;
    }

    /**
     * Package-private, so code outside this package sets the count through ServerConfigBuilder.
     */
    void setExecutorThreadCount(int executorThreadCount) {
        Preconditions.checkArgument(executorThreadCount > 0, "Threads must be bigger than 0!");
        this.executorThreadCount = executorThreadCount;
    }

    public List<Connector> getConnectors() {
        return connectors;
    }

    void setConnectors(List<Connector> connectors) {
        Preconditions.checkArgument(connectors != null);
        // The property is read on every call, so every list passed in, including the default one,
        // is subject to it.
        String portz = System.getProperty("rest.ports");
        if (!Strings.isNullOrEmpty(portz)) {
            // Commons Lang split merges adjacent commas and drops empty tokens, so "9000,,9001"
            // yields two ports; tokens are not trimmed, so " 9001" fails in parseInt.
            String[] ports = StringUtils.split(portz, ',');
            for (int i = 0; i < ports.length; i++) {
                // A non-numeric token throws NumberFormatException before the list is stored.
                int port = Integer.parseInt(ports[i]);
                // Ports map to connectors by position; with rest.ports=9000,9001 and a single
                // connector, that connector gets 9000 and 9001 is parsed but unused.
                if (i < connectors.size()) {
                    Connector connector = connectors.get(i);
                    logger
                        .info(
                            "warning,connector ({}) port is changed by jvm properties (-D{}={})",
                            connector, "rest.ports", port);
                    // Changes the caller's Connector object in place.
                    connector.setPort(port);
                }

            }
        }
        this.connectors = connectors;
        // The list is stored before the check, so on a conflict the exception is thrown after the
        // connectors have already been replaced.
        checkConfliction(connectors);
    }

    /**
     * Pairwise comparison of every connector against those after it; ports [8341, 9000, 8341] fail
     * on the pair at positions 0 and 2.
     */
    private void checkConfliction(List<Connector> connectors) {
        int len = connectors.size();
        for (int i = 0; i < len; i++) {
            int p = connectors.get(i).getPort();
            for (int j = i + 1; j < len; j++) {
                int q = connectors.get(j).getPort();
                if (p == q) {
                    throw new RuntimeException("ports [" + p + "] conflict for duplication between "
                                               + connectors.get(i) + " and " + connectors.get(j)
                                               + "!");
                }
            }
        }
    }

    /**
     * Connector for the HTTP-like servers.
     *
     */
    public static class Connector {

        /**
         * Every new Connector gets this same port, so two unmodified connectors always conflict.
         */
        private int        port            = 8341;
        private String     hostname        = null;
        /**
         * Default equals 10 × 1024 × 1024; the setter stores any value without checking it.
         */
        private int        maxRequestSize  = 10485760;
        private boolean    isKeepAlive     = true;//默认为长连接
        private boolean    exposed         = true;//是否暴露到外网
        /**
         * Null until setSSLContext is called.
         */
        private SSLContext sslContext;

        public Connector() {
        }

        public boolean isExposed() {
            return exposed;
        }

        public void setExposed(boolean exposed) {
            this.exposed = exposed;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public int getMaxRequestSize() {
            return maxRequestSize;
        }

        public void setMaxRequestSize(int maxRequestSize) {
            this.maxRequestSize = maxRequestSize;
        }

        public boolean isKeepAlive() {
            return isKeepAlive;
        }

        public void setIsKeepAlive(boolean isKeepAlive) {
            this.isKeepAlive = isKeepAlive;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public SSLContext getSslContext() {
            return sslContext;
        }

        public void setSSLContext(SSLContext sslContext) {
            this.sslContext = sslContext;
        }

        @Override
        public String toString() {
            return "Connector{" + "port=" + port + ", hostname='" + hostname + '\''
                   + ",maxRequestSize =" + maxRequestSize + ", isKeepAlive=" + isKeepAlive
                   + ", exposed=" + exposed + ", sslContext=" + sslContext + '}';
        }

    }

    @Override
    public String toString() {
        // build in ServerConfigBuilder logs this string.
        return "ServerConfig{" + "connectors=" + connectors + ", executorThreadCount="
               + executorThreadCount + ", root_rest_path='" + root + '\'' + '}';
    }
}
