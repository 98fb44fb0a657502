/* Stand-in for the VIP resolver client. There is no VIP server here: the servers of a product come from the system
 * property "antvip.<product>" ("ip:port[@dataCenter],..."), or from publish(), which also tells the product's
 * listeners; a product with neither is unknown. */
package com.telnonor.antvip.client;

import com.telnonor.antvip.common.exception.AntVipIOException;
import com.telnonor.antvip.common.exception.DomainNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntVipCommonClient implements AntVipClient {

    private static final AntVipCommonClient                 INSTANCE   = new AntVipCommonClient();

    private static volatile String                          datacenter;

    private final Map<String, List<RealServer>>             published  = new ConcurrentHashMap<String, List<RealServer>>();

    private final Map<String, List<AntVipListener>>         listeners  = new ConcurrentHashMap<String, List<AntVipListener>>();

    public static void setDatacenter(String dc) {
        datacenter = dc;
    }

    public static String getDatacenter() {
        return datacenter;
    }

    public static AntVipCommonClient getInstance() {
        return INSTANCE;
    }

    @Override
    public List<RealServer> getRealServers(AntVipInstanceInfo instanceInfo) throws AntVipIOException,
                                                                     DomainNotFoundException {
        String product = instanceInfo.getProduct();
        List<RealServer> servers = published.get(product);
        if (servers != null) {
            return new ArrayList<RealServer>(servers);
        }
        String setting = System.getProperty("antvip." + product);
        if (setting == null) {
            throw new DomainNotFoundException("No servers known for product " + product);
        }
        return parse(setting);
    }

    static List<RealServer> parse(String setting) {
        List<RealServer> servers = new ArrayList<RealServer>();
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String dataCenter = datacenter;
            int at = entry.indexOf('@');
            if (at > 0) {
                dataCenter = entry.substring(at + 1);
                entry = entry.substring(0, at);
            }
            int colon = entry.lastIndexOf(':');
            servers.add(new RealServer(entry.substring(0, colon), Integer.parseInt(entry.substring(colon + 1)),
                dataCenter));
        }
        return servers;
    }

    @Override
    public void addListener(AntVipInstanceInfo instanceInfo, AntVipListener listener) {
        List<AntVipListener> list = listeners.get(instanceInfo.getProduct());
        if (list == null) {
            list = new CopyOnWriteArrayList<AntVipListener>();
            listeners.put(instanceInfo.getProduct(), list);
        }
        list.add(listener);
    }

    /** sets the servers of a product and tells its listeners */
    public void publish(String product, List<RealServer> servers) {
        published.put(product, new ArrayList<RealServer>(servers));
        List<AntVipListener> list = listeners.get(product);
        if (list != null) {
            for (AntVipListener listener : list) {
                listener.onChanged(new ArrayList<RealServer>(servers));
            }
        }
    }
}
