/* Stand-in for the RPC core's provider address: protocol, host, port, path and its attributes. */
package com.alipay.sofa.rpc.client;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderInfo implements Serializable {

    private static final long         serialVersionUID = 1L;

    private String                    protocolType     = "bolt";

    private String                    host;

    private int                       port;

    private String                    path;

    private String                    originUrl;

    private final Map<String, String> staticAttrs      = new ConcurrentHashMap<String, String>();

    private final Map<String, Object> dynamicAttrs     = new ConcurrentHashMap<String, Object>();

    public ProviderInfo() {
    }

    public ProviderInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public ProviderInfo setProtocolType(String protocolType) {
        this.protocolType = protocolType;
        return this;
    }

    public String getHost() {
        return host;
    }

    public ProviderInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public ProviderInfo setPort(int port) {
        this.port = port;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ProviderInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public ProviderInfo setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
        return this;
    }

    public String getStaticAttr(String key) {
        return key == null ? null : staticAttrs.get(key);
    }

    public ProviderInfo setStaticAttr(String key, String value) {
        if (key != null) {
            if (value == null) {
                staticAttrs.remove(key);
            } else {
                staticAttrs.put(key, value);
            }
        }
        return this;
    }

    public Map<String, String> getStaticAttrs() {
        return staticAttrs;
    }

    public Object getDynamicAttr(String key) {
        return key == null ? null : dynamicAttrs.get(key);
    }

    public ProviderInfo setDynamicAttr(String key, Object value) {
        if (key != null) {
            if (value == null) {
                dynamicAttrs.remove(key);
            } else {
                dynamicAttrs.put(key, value);
            }
        }
        return this;
    }

    /** the dynamic attribute when set, else the static one */
    public String getAttr(String key) {
        Object dynamic = getDynamicAttr(key);
        return dynamic != null ? dynamic.toString() : getStaticAttr(key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProviderInfo)) {
            return false;
        }
        ProviderInfo that = (ProviderInfo) o;
        // Only host and port are compared here, and hashCode uses the same two, whereas SOFARPC's
        // ProviderInfo also compares the protocol type and the path, so two providers that differ
        // only in path are equal in this stub.
        return port == that.port && (host == null ? that.host == null : host.equals(that.host));
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return originUrl != null ? originUrl : protocolType + "://" + host + ":" + port;
    }
}
