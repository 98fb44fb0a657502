package com.alipay.sofa.cluster.registry.adapter;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册中心适配接口：发布、订阅服务地址
 */
public interface RegistryService {

    void register(Key key, Data... datas);

    void subscribe(Key key);

    /**
     * 订阅回调
     */
    interface SubscribeCallback {

        void notify(String dataId, List<Data> datas);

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
     * 一个服务地址
     */
    class Data {
        private String              protocol  = ClusterConstant.DEFAULT_PROTOCOL;
        private String              ip;
        private int                 port;
        private String              host;
        private String              id;
        private Map<String, String> metadatas = new HashMap<String, String>();

        public void setMetadata(String key, String value) {
            metadatas.put(key, value);
        }

        public Map<String, String> getMetadatas() {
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
