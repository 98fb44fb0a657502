/* Stand-in for the registry client's server address. */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.remoting.ServerNode;

import java.util.Properties;

public class DefaultServerNode implements ServerNode {

    private final String     url;

    private final String     host;

    private final int        port;

    private final Properties properties;

    public DefaultServerNode(String url, String host, int port, Properties properties) {
        this.url = url;
        this.host = host;
        this.port = port;
        this.properties = properties;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultServerNode && ((DefaultServerNode) o).port == port
               && ((DefaultServerNode) o).host.equals(host);
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
