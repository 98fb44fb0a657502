/* Stand-in for the RPC core's server registry: one server per protocol and port, made by the extension loader. */
package com.alipay.sofa.rpc.server;

import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.ExtensionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerFactory {

    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<String, Server>();

    private static String key(ServerConfig serverConfig) {
        return serverConfig.getProtocol() + ":" + serverConfig.getPort();
    }

    public static synchronized Server getServer(ServerConfig serverConfig) {
        Server server = SERVERS.get(key(serverConfig));
        if (server == null) {
            server = ExtensionLoader.getExtensionLoader(Server.class).getExtension(serverConfig.getProtocol());
            server.init(serverConfig);
            SERVERS.put(key(serverConfig), server);
        }
        return server;
    }

    public static List<Server> getServers() {
        return new ArrayList<Server>(SERVERS.values());
    }

    public static synchronized void destroyAll() {
        for (Server server : SERVERS.values()) {
            server.stop();
        }
        SERVERS.clear();
    }
}
