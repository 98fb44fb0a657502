/* Stand-in for the RPC core's server registry: one server per protocol and port, made by the extension loader; a
 * config asking for any free port (0) gets a server of its own, found again through that config. */
package com.alipay.sofa.rpc.server;

import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.ExtensionLoader;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerFactory {

    private static final Map<String, Server>       SERVERS   = new ConcurrentHashMap<String, Server>();

    private static final Map<ServerConfig, Server> BY_CONFIG = new IdentityHashMap<ServerConfig, Server>();

    public static synchronized Server getServer(ServerConfig serverConfig) {
        Server server = BY_CONFIG.get(serverConfig);
        String key = serverConfig.getProtocol() + ":" + serverConfig.getPort();
        if (server == null && serverConfig.getPort() != 0) {
            server = SERVERS.get(key);
        }
        if (server == null) {
            server = ExtensionLoader.getExtensionLoader(Server.class).getExtension(serverConfig.getProtocol());
            server.init(serverConfig);
        }
        BY_CONFIG.put(serverConfig, server);
        if (serverConfig.getPort() != 0) {
            SERVERS.put(key, server);
        }
        return server;
    }

    public static synchronized List<Server> getServers() {
        return new ArrayList<Server>(new LinkedHashSet<Server>(BY_CONFIG.values()));
    }

    public static synchronized void destroyAll() {
        for (Server server : getServers()) {
            server.stop();
        }
        SERVERS.clear();
        BY_CONFIG.clear();
    }
}
