/* Stand-in for the RPC core's server settings: protocol (the server extension name), host and port. */
package com.alipay.sofa.rpc.config;

import java.io.Serializable;

public class ServerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            protocol         = "bolt";

    private String            host             = "127.0.0.1";

    private int               port             = 12200;

    public String getProtocol() {
        return protocol;
    }

    public ServerConfig setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getHost() {
        return host;
    }

    public ServerConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public ServerConfig setPort(int port) {
        this.port = port;
        return this;
    }
}
