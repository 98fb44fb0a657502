/* Stand-in for the connection manager of the TB remoting client: one client per group and address. */
package com.taobao.remoting;

import com.alipay.remoting.rpc.RpcClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientManager {

    private static final ClientManager INSTANCE  = new ClientManager();

    private final Map<String, Client>  clients   = new ConcurrentHashMap<String, Client>();

    private volatile RpcClient         rpcClient;

    public static ClientManager getImpl() {
        return INSTANCE;
    }

    public Client get(String group, String address) {
        String key = group + "#" + address;
        Client client = clients.get(key);
        if (client == null) {
            synchronized (this) {
                if (rpcClient == null) {
                    RpcClient newClient = new RpcClient();
                    newClient.init();
                    rpcClient = newClient;
                }
                client = clients.get(key);
                if (client == null) {
                    client = new Client(rpcClient, address);
                    clients.put(key, client);
                }
            }
        }
        return client;
    }
}
