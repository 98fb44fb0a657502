/* Stand-in for the RPC core's target address of a call: "host:port" with optional "?key=value&..." parameters such as _TIMEOUT and v (version). */
package com.alipay.sofa.rpc.remoting.spi;

import java.util.LinkedHashMap;
import java.util.Map;

public class RpcUrl {

    private final String              originUrl;
    private final String              host;
    private final int                 port;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public RpcUrl(String originUrl) {
        this.originUrl = originUrl;
        String address = RpcUrlUtil.getPureUrl(originUrl);
        int colon = address.lastIndexOf(':');
        this.host = colon < 0 ? address : address.substring(0, colon);
        this.port = colon < 0 ? 0 : Integer.parseInt(address.substring(colon + 1));
        int query = originUrl.indexOf('?');
        if (query >= 0) {
            for (String pair : originUrl.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /** The _TIMEOUT parameter in milliseconds, or -1. */
    public int getTimeout() {
        String timeout = parameters.get("_TIMEOUT");
        return timeout == null ? -1 : Integer.parseInt(timeout);
    }

    /** The v parameter: the protocol version of the target. */
    public String getVersion() {
        return parameters.get("v");
    }
}
