package com.alipay.sofa.rest.registry.core.node;

import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 集群中的一个服务节点
 */
public class Node {

    private String              protocol;

    private String              ip;

    private int                 port;

    private String              host;

    private String              name;

    private Map<String, String> metadatas = new HashMap<String, String>();

    /**
     * Turns a url such as a vip or test-url into a node. The path of the url, if any, is kept
     * under the context path key. Null or empty input gives null.
     */
    public static Node fromURL(String url) throws MalformedURLException {
        if (Strings.isNullOrEmpty(url)) {
            return null;
        }
        URL u = new URL(url);
        Node node = new Node();
        node.setProtocol(u.getProtocol());
        node.setIp(u.getHost());
        node.setHost(u.getHost());
        node.setPort(u.getPort() != -1 ? u.getPort() : ClusterConstant.DEFAULT_PORT);
        if (!Strings.isNullOrEmpty(u.getPath()) && !"/".equals(u.getPath())) {
            node.getMetadatas().put(ClusterConstant.CONTEXT_PATH_KEY, u.getPath());
        }
        return node;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getMetadatas() {
        return metadatas;
    }

    public void setMetadatas(Map<String, String> metadatas) {
        this.metadatas = metadatas;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass()).add("protocol", protocol).add("ip", ip)
            .add("port", port).add("host", host).add("name", name).add("metadatas", metadatas)
            .toString();
    }
}
