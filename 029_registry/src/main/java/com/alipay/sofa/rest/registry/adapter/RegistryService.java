/*
 * Interface for a registry client that publishes, withdraws, subscribes to and looks up service
 * addresses. Nested value types support it: Key names a service, Data is one address that travels
 * as a URL, and SubscribeCallback receives updates. Data.toUrl and Data.fromUrl form a round trip.
 * toUrl writes the protocol, the ip or host, the port, and the id plus metadata as a query;
 * fromUrl parses such a URL back, so a subscriber can rebuild the published address.
 */
package com.alipay.sofa.rest.registry.adapter;

import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册中心适配接口：发布、订阅服务地址
 */
public interface RegistryService {

    /**
     * Varargs lets one call publish several addresses under one key.
     */
    void register(String appName, Key key, Data... datas);

    void unregister(String appName, Key key);

    void subscribe(String appName, Key key);

    void subscribe(String appName, Key key, SubscribeCallback callback);

    void unsubscribe(String appName, Key key);

    List<Node> lookup(URL url);

    /**
     * 订阅回调，数据按 zone 分组
     */
    interface SubscribeCallback {

        void notify(String dataId, Map<String, List<Data>> datas);

        void repeatNotify();
    }

    /**
     * 服务标识
     */
    class Key {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * 一个服务地址，以 url 形式发布：protocol://ip:port/?id=...&metadata...
     */
    class Data {
        private static final String ID_PARAM  = "id";
        private static final String ENCODING  = "UTF-8";

        /**
         * Defaults to the cluster default protocol; toUrl hands it to java.net.URL, which throws
         * MalformedURLException, rethrown as IllegalArgumentException, when the JDK has no handler
         * for that protocol.
         */
        private String              protocol  = ClusterConstant.DEFAULT_PROTOCOL;
        private String              ip;
        private int                 port;
        private String              host;
        private String              id;
        private Map<String, String> metadatas = new HashMap<String, String>();

        public URL toUrl() {
            StringBuilder query = new StringBuilder();
            // The id is appended first, so it leads the query, and metadata follows in HashMap
            // order, which is not fixed; null values are left out, and with no id and no metadata
            // the file is just "/".
            appendParam(query, ID_PARAM, id);
            for (Map.Entry<String, String> entry : metadatas.entrySet()) {
                appendParam(query, entry.getKey(), entry.getValue());
            }
            try {
                return new URL(protocol, Strings.isNullOrEmpty(ip) ? host : ip, port, "/"
                                                                                 + query);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public static Data fromUrl(URL url) {
            Data data = new Data();
            data.setProtocol(url.getProtocol());
            // Both ip and host take the URL host, since the URL carries only one.
            data.setIp(url.getHost());
            data.setHost(url.getHost());
            // A URL without an explicit port gets the default cluster port instead of -1.
            data.setPort(url.getPort() != -1 ? url.getPort() : ClusterConstant.DEFAULT_PORT);
            if (!Strings.isNullOrEmpty(url.getQuery())) {
                for (String pair : url.getQuery().split("&")) {
                    int idx = pair.indexOf('=');
                    // Pairs with no '=' or with an empty name are skipped; a value may itself
                    // contain '=', since only the first one splits.
                    if (idx <= 0) {
                        continue;
                    }
                    String name = decode(pair.substring(0, idx));
                    String value = decode(pair.substring(idx + 1));
                    // The id parameter goes to the id field; a repeated name keeps its last value.
                    if (ID_PARAM.equals(name)) {
                        data.setId(value);
                    } else {
                        data.setMetadata(name, value);
                    }
                }
            }
            return data;
        }

        private static void appendParam(StringBuilder query, String name, String value) {
            if (value == null) {
                return;
            }
            query.append(query.length() == 0 ? '?' : '&');
            try {
                query.append(URLEncoder.encode(name, ENCODING)).append('=')
                    .append(URLEncoder.encode(value, ENCODING));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // happen.
                throw new IllegalStateException(e);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, ENCODING);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public void setMetadata(String key, String value) {
            metadatas.put(key, value);
        }

        public Map<String, String> getMetadatas() {
            // Returns the backing map itself, so changes made through it change this Data and its
            // next toUrl.
            return metadatas;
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

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this.getClass()).add("protocol", protocol)
                .add("ip", ip).add("port", port).add("host", host).add("id", id)
                .add("metadatas", metadatas).toString();
        }
    }
}
