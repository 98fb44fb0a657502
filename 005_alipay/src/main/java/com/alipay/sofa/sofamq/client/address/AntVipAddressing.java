/*
 * Looks up the name servers behind a VIP endpoint and joins the chosen ones into the client's
 * "host:port;host:port" form. The endpoint's authority names the VIP server and its path, minus
 * the leading '/', names the domain. Each fetch creates a fresh VIP client, queries it and closes
 * it, so nothing is cached between calls. The setters return this and may be chained before a
 * fetch.
 */
package com.alipay.sofa.sofamq.client.address;

import com.alipay.sofa.sofamq.client.function.Predicate;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.AntVipClient;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.AntVipConfigure;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.DefaultAntVipClient;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.RealServer;

import io.openmessaging.api.exception.OMSRuntimeException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the name servers of an endpoint "acvip://vipServer/domain" or "antvip://vipServer/domain" through the VIP
 * client, as the "ip:port;ip:port" list the message-queue client takes. A server without a port gets 9876.
 */
public class AntVipAddressing {

    /**
     * Passes every node, which makes the no-argument fetchNSAddr join all of them.
     */
    public static final Predicate<RealNode> MATCH_ALL = new Predicate<RealNode>() {
                                                          @Override
                                                          public boolean test(RealNode realNode) {
                                                              return true;
                                                          }
                                                      };

    private final String                    endpoint;

    private String                          instanceId;

    private String                          accessKey;

    private String                          secretKey;

    public AntVipAddressing(String endpoint) {
        // The endpoint is not parsed until a fetch. A malformed one makes URI.create throw
        // IllegalArgumentException there, outside the wrapping try.
        this.endpoint = endpoint;
    }

    public AntVipAddressing instanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public AntVipAddressing accessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public AntVipAddressing secretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public String fetchNSAddr() {
        return fetchNSAddr(MATCH_ALL);
    }

    /**
     * Every node is shown to the predicate; null when none passes.
     */
    public String fetchNSAddr(Predicate<RealNode> predicate) {
        return combineAddrs(fetchRealNodes(), predicate);
    }

    /**
     * Order follows the node list. With nodes "h1:9876" and "h2:9877" both passing, the result is
     * "h1:9876;h2:9877". An empty list, or one where nothing passes, gives null rather than "".
     */
    public static String combineAddrs(List<RealNode> realNodes, Predicate<RealNode> predicate) {
        StringBuilder addrs = new StringBuilder();
        for (RealNode realNode : realNodes) {
            if (predicate.test(realNode)) {
                if (addrs.length() > 0) {
                    addrs.append(';');
                }
                addrs.append(realNode.getAddress());
            }
        }
        return addrs.length() == 0 ? null : addrs.toString();
    }

    private List<RealNode> fetchRealNodes() {
        URI uri = URI.create(endpoint);
        String domain = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        AntVipConfigure configure = new AntVipConfigure("antvip.properties", false);
        // Without an instance id the client registers under the app name "sofamq".
        configure.setAppName(instanceId == null ? "sofamq" : instanceId);
        configure.setEndpoint(uri.getAuthority());
        AntVipClient client = new DefaultAntVipClient(configure);
        try {
            List<RealNode> realNodes = new ArrayList<RealNode>();
            for (RealServer server : client.getRealServers(domain)) {
                // A port of 0 or less is replaced, so a server h1 reporting port 0 becomes
                // "h1:9876".
                realNodes.add(new RealNode(server.getIp() + ":" + (server.getPort() > 0 ? server.getPort() : 9876),
                    server.getDataCenter()));
            }
            return realNodes;
        } catch (Exception e) {
            // Any failure from the VIP client is rethrown with the endpoint in the message, and
            // the finally block closes the client on both paths.
            throw new OMSRuntimeException(String.format("can not fetch name servers of %s: %s", endpoint,
                e.getMessage()), e);
        } finally {
            client.close();
        }
    }
}
