/*
 * Keeps a cached set of registry server nodes for the client, fetched over HTTP from a list of
 * endpoint nodes. The endpoints come from the configured host and port, or else from a classpath
 * file with one endpoint per line. The first call to getServerList starts a daemon thread that
 * refreshes the set periodically. Any call that finds the set empty fetches it at once on the
 * caller's thread. Each fetch walks the endpoints in descending priority, and an endpoint whose
 * request throws gets a lower priority, so it is tried later next time.
 */
package com.alipay.sofa.registry.client.remoting;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.log.LoggerFactory;
import com.alipay.sofa.registry.client.provider.AlipayRegistryClient;
import com.alipay.sofa.registry.client.provider.DefaultServerNode;
import com.alipay.sofa.registry.client.util.HttpClientUtils;
import com.alipay.sofa.registry.client.util.NumberUtils;
import com.alipay.sofa.registry.client.util.ServerNodeParser;
import com.alipay.sofa.registry.client.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class AlipayServerManager implements ServerManager {

    /**
     * Logs under the client class's name rather than this class's.
     */
    private static final Logger   logger                      = LoggerFactory
                                                                  .getLogger(AlipayRegistryClient.class);

    private static final String   DEFAULT_REGISTRY_ENDPOINT_CONF = "registry_endpoint.conf";
    private static final int      MIN_RETRY_INTERVAL = 10000;
    private static final String PRIORITY = "priority";

    /**
     * Replaced as a whole on each change and never modified in place, so readers going through the
     * volatile field see a complete set.
     */
    private volatile Set<ServerNode> serverNodes;

    /**
     * Reordered in place by PriorityIterator on each sync, so both the order and the priority
     * properties carry over from one sync to the next.
     */
    private List<ServerNode> endpointNodes;

    private SyncServerListThread syncServerListTask;

    private AtomicBoolean inited = new AtomicBoolean(false);

    private RegistryClientConfig  config;

    /**
     * A non-blank configured endpoint wins, and the conf file is then not read; with a null
     * config, endpointNodes and config both stay null.
     */
    public AlipayServerManager(RegistryClientConfig config) {
        this.config = config;
        serverNodes = new HashSet<ServerNode>();
        syncServerListTask = new SyncServerListThread(config);

        if (null != config){
            if (StringUtils.isBlank(config.getRegistryEndpoint())){
                endpointNodes = parseNodes();
            } else{
                endpointNodes = new ArrayList<ServerNode>();
                // Given an empty Properties object so that setPriority can record a demotion on
                // it.
                endpointNodes.add(new DefaultServerNode(config.getRegistryEndpoint()+":"+config.getRegistryEndpointPort(),
                        config.getRegistryEndpoint(),
                        config.getRegistryEndpointPort(),
                        new Properties()));
            }
        }
    }

    /**
     * Only one compareAndSet can succeed, so the refresh thread is started once even when first
     * calls race. An empty set triggers a blocking fetch here, so the first caller waits for the
     * HTTP round trip instead of the thread's first sleep.
     */
    public List<ServerNode> getServerList() {
        if (inited.compareAndSet(false, true)){
            syncServerListTask.start();
        }
        if (serverNodes.isEmpty()){
            syncServerList();
        }
        // Returns a copy, so callers work on a snapshot rather than the shared set.
        return new ArrayList<ServerNode>(serverNodes);
    }

    @Override
    public ServerNode random() {
        List<ServerNode> urls = getServerList();
        // getServerList never returns null; an empty list yields null here.
        if (null == urls || urls.size() == 0) {
            return null;
        }
        Random random = new Random();
        return urls.get(random.nextInt(urls.size()));
    }

    /**
     * Synchronized so that the refresh thread and a caller that finds the set empty never fetch,
     * or reorder endpointNodes, at the same time.
     */
    private synchronized void syncServerList(){
        Iterator<ServerNode> iterator = new PriorityIterator(endpointNodes);
        while (iterator.hasNext()){
            ServerNode endpointNode = iterator.next();
            String url = String.format("http://%s:%d/api/servers/query",
                    endpointNode.getHost(), endpointNode.getPort());
            Map<String, String> params = new HashMap<String, String>();
            params.put("env", config.getEnv());
            params.put("zone", config.getZone());
            params.put("dataCenter", config.getDataCenter());
            params.put("appName", config.getAppName());
            params.put("instanceId", config.getInstanceId());

            Set<ServerNode> tempNodes = new HashSet<ServerNode>();
            try {
                String result = HttpClientUtils.get(url, params, config);
                // A null response ends the loop without trying further endpoints and leaves the
                // current set unchanged.
                if (null == result){
                    break;
                }
                // The response is a semicolon-separated list; an entry that fails to parse is
                // logged and skipped, and the rest are kept.
                String[] servers = result.split(";");
                for (String server : servers) {
                    try {
                        ServerNode serverNode = ServerNodeParser.parse(server);
                        tempNodes.add(serverNode);
                    } catch (Exception e) {
                        logger.error("[serverManager] parse server node error, {}", server, e);
                    }
                }
                // Only a changed set is swapped in, so an identical response neither replaces the
                // set nor logs.
                if (!tempNodes.equals(serverNodes)) {
                    serverNodes = tempNodes;
                    logger.info("[serverManager] update nodes success, {}", tempNodes);
                }
                // The first endpoint that answers ends the loop; later endpoints are tried only
                // after an exception.
                break;
            } catch (Exception e) {
                // demote the failing endpoint so later syncs try the others first
                int p = getPriority(endpointNode);
                // Example: endpoints A and B have no priority, so both count as 0; if A throws, it
                // becomes -1 and the next sync sorts B ahead of A. Repeated failures keep lowering
                // it, and nothing here raises it again.
                p--;
                setPriority(endpointNode, p);
                logger.error("[serverManager] get server list error, please confirm registry endpoint config, endpoint: {}",
                        endpointNode, e);
            }
        }
    }

    /**
     * Does nothing when the node or its properties are null, so such an endpoint keeps its place
     * in the order.
     */
    private void setPriority(ServerNode endpointNode, int priority){
        if (null != endpointNode){
            Properties properties = endpointNode.getProperties();
            if (null != properties){
                properties.setProperty(PRIORITY, String.valueOf(priority));
            }
        }
    }

    /**
     * Runs as a daemon, so it does not keep the JVM alive.
     */
    class SyncServerListThread extends Thread{

        private RegistryClientConfig config;

        public SyncServerListThread(RegistryClientConfig config){
            setName("SyncServerListThread");
            setDaemon(true);
            this.config = config;
        }
        public void run(){
            while (true){
                try {
                    // The configured interval is floored at 10000 ms: 3000 gives 10000 and 30000
                    // stays 30000. It is read again each round, so a config change applies from
                    // the next sleep.
                    int retryInterval = Math.max(MIN_RETRY_INTERVAL, config.getSyncConfigRetryInterval());
                    // Sleeps before syncing; the first fetch comes from getServerList while the
                    // set is empty.
                    Thread.sleep(retryInterval);
                    AlipayServerManager.this.syncServerList();
                } catch (Throwable e){
                    logger.error("[serverManager] sync server list task error", e);
                }
            }
        }
    }

    /**
     * A missing, empty or non-numeric priority counts as 0.
     */
    private int getPriority(ServerNode n1){
        int p1 = 0;
        if (null != n1){
            Properties properties = n1.getProperties();
            if (null != properties){
                String priority = properties.getProperty(PRIORITY);
                if (StringUtils.isNotEmpty(priority) && NumberUtils.isNumber(priority)){
                    p1 = NumberUtils.stringToInt(priority);
                }
            }
        }
        return p1;
    }

    /**
     * Sorts the given list itself, not a copy, then iterates it; remove deletes from that same
     * list.
     */
    class PriorityIterator implements Iterator<ServerNode>{
        private Iterator<ServerNode> serverNodeIterator;

        public PriorityIterator(List<ServerNode> serverNodes){
            Collections.sort(serverNodes, new Comparator<ServerNode>() {
                public int compare(ServerNode n1, ServerNode n2) {
                    int p1 = getPriority(n1);
                    int p2 = getPriority(n2);
                    // A higher priority sorts first.
                    return p2 - p1;
                }
            });
            serverNodeIterator = serverNodes.iterator();
        }

        @Override
        public boolean hasNext() {
            return serverNodeIterator.hasNext();
        }

        @Override
        public ServerNode next() {
            return serverNodeIterator.next();
        }

        @Override
        public void remove() {
            serverNodeIterator.remove();
        }
    }

    /**
     * Reads the conf through the client class's loader. Lines are trimmed and those starting with
     * # are skipped, but blank lines still go to the parser. A bad line is logged and dropped; a
     * missing file or a read error is logged and returns whatever was parsed so far, possibly an
     * empty list.
     */
    private List<ServerNode> parseNodes() {
        BufferedReader in = null;

        List<ServerNode> registryEndpoints = new ArrayList<ServerNode>();

        try {
            InputStream stream = AlipayRegistryClient.class.getClassLoader()
                    .getResourceAsStream(DEFAULT_REGISTRY_ENDPOINT_CONF);

            if (stream == null) {
                throw new IOException(" open file exception : " + DEFAULT_REGISTRY_ENDPOINT_CONF);
            }

            in = new BufferedReader(new InputStreamReader(stream));

            String line;

            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                try {
                    registryEndpoints.add(ServerNodeParser.parse(line));
                } catch (Exception e) {
                    logger.error("[Internal] Invalid default registry endpoint url: {}", line, e);
                }
            }
        } catch (Exception e) {
            logger.error("[Internal] Exception in loading default registry endpoint list: ", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    logger.error("[Internal] IO Exception");
                }
            }
        }

        return registryEndpoints;
    }

}
