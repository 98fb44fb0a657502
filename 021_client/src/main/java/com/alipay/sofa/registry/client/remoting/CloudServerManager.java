/*
 * Keeps the registry server set current by subscribing to an external discovery client instead of
 * polling. The first getServerList call registers a listener and fetches the current real servers;
 * after that, each change notification rebuilds the set. Servers are narrowed to the configured
 * data center when any of them match it. Each server becomes a node addressed by its IP and
 * health-check port. The set is replaced as a whole and handed out as copies.
 */
package com.alipay.sofa.registry.client.remoting;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.util.ServerNodeParser;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.AntVipListener;
import com.telnonor.antvip.client.RealServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudServerManager implements ServerManager {

    private static final Logger logger = LoggerFactory
            .getLogger(CloudServerManager.class);

    private RegistryClientConfig  config;

    /**
     * Swapped as a whole by setServerNodes, so readers see either the old set or the new one.
     */
    private volatile Set<ServerNode> serverNodes;

    private ServerListAntVipListener serverListAntVipListener;

    private AtomicBoolean inited = new AtomicBoolean(false);

    public CloudServerManager(RegistryClientConfig config){
        this.config = config;
        serverNodes = new HashSet<ServerNode>();
        serverListAntVipListener = new ServerListAntVipListener();
    }


    @Override
    public List<ServerNode> getServerList() {
        // Only the first call initializes; if that fails, later calls do not retry and return
        // whatever the listener has delivered, possibly an empty list.
        if (inited.compareAndSet(false, true)){
            initServerList();
        }
        return new ArrayList<ServerNode>(serverNodes);
    }

    @Override
    public ServerNode random() {
        List<ServerNode> urls = getServerList();
        if (urls.isEmpty()) {
            return null;
        }
        Random random = new Random();
        return urls.get(random.nextInt(urls.size()));
    }

    private void initServerList(){
        try {
            AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
            instanceInfo.setInstanceId(config.getInstanceId());
            instanceInfo.setProduct("DSR_CLOUD");
            AntVipCommonClient.setDatacenter(config.getDataCenter());
            AntVipCommonClient client = AntVipCommonClient.getInstance();
            // The listener is added before the initial fetch, so a change that arrives between the
            // two still reaches setServerNodes.
            client.addListener(instanceInfo, serverListAntVipListener);

            List<RealServer> realServers = client.getRealServers(instanceInfo);
            setServerNodes(realServers);
        } catch (Exception e){
            logger.error("[serverManager] init server list from antvip error", e);
        }
    }

    class ServerListAntVipListener implements AntVipListener{
        @Override
        public void onChanged(List<RealServer> realServers) {
            setServerNodes(realServers);
        }
    }

    /**
     * Synchronized because both the initial fetch and the listener callbacks call it.
     */
    private synchronized void setServerNodes(List<RealServer> realServers){
        try {
            List<RealServer> filterServers = filterServersByDataCenter(realServers, config.getDataCenter());
            Set<ServerNode> tempNodes = new HashSet<ServerNode>();
            for (RealServer filterServer : filterServers) {
                ServerNode serverNode = ServerNodeParser.parse(filterServer.getIp()+":"+filterServer.getHealthCheckPort());
                tempNodes.add(serverNode);
            }

            if (!tempNodes.equals(serverNodes)) {
                serverNodes = tempNodes;
                logger.info("[serverManager] update nodes success, dataCenter: {}, nodes: {}", config.getDataCenter(), tempNodes);
            }
        } catch (Exception e) {
            logger.error("[serverManager] get servers from antvip error", e);
        }
    }

    /**
     * A null or empty data center, or a null list, returns the input unchanged. Matching ignores
     * case: with dc1 and servers in DC1 and DC2, only the DC1 server is kept.
     */
    private List<RealServer> filterServersByDataCenter(List<RealServer> realServers, String dataCenter){
        if (null == dataCenter || dataCenter.length() == 0 || null == realServers){
            return realServers;
        }

        List<RealServer> filterRealServers = new ArrayList<RealServer>();
        for (RealServer realServer : realServers) {
            if (dataCenter.equalsIgnoreCase(realServer.getDataCenter())){
                filterRealServers.add(realServer);
            }
        }

        // fall back to all servers when none match the data center
        if (filterRealServers.isEmpty()){
            return realServers;
        }

        return filterRealServers;
    }
}
