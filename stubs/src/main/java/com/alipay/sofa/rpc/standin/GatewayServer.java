/* Stand-in for the gateway's registry server, on loopback: a remoting server that takes the gateway client's
 * protobuf frames. An authentication frame must carry a known access key and the HMAC of its time stamp under that
 * key's secret; it is answered with a connection id. Publish and unpublish frames name that connection id and are
 * signed the same way; the connection id is the client's address on the authenticated connection. The server keeps
 * the published services by name. */
package com.alipay.sofa.rpc.standin;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.sofa.rpc.util.HmacUtils;
import com.teldanix.discovery.v2.AuthenticationRequest;
import com.teldanix.discovery.v2.AuthenticationResponse;
import com.teldanix.discovery.v2.PublishRequest;
import com.teldanix.discovery.v2.PublishResponse;
import com.teldanix.discovery.v2.UnpublishRequest;
import com.teldanix.discovery.v2.UnpublishResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class GatewayServer {

    private final Map<String, String>      secrets     = new ConcurrentHashMap<String, String>();

    private final Map<String, String>      connections = new ConcurrentHashMap<String, String>();

    private final Map<String, Set<String>> published   = new ConcurrentHashMap<String, Set<String>>();

    private final RpcServer                server;

    /** a server on a free loopback port that knows the given access keys and their secrets */
    public GatewayServer(Map<String, String> accessKeys) {
        secrets.putAll(accessKeys);
        server = new RpcServer("127.0.0.1", 0);
        server.registerUserProcessor(new AsyncUserProcessor<AuthenticationRequest>() {
            @Override
            public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, AuthenticationRequest request) {
                String secret = secrets.get(request.getKeyId());
                AuthenticationResponse.Builder response = AuthenticationResponse.newBuilder();
                if (secret != null && signed(secret, request.getTs(), request.getSignature())) {
                    String connection = bizCtx.getRemoteAddress();
                    connections.put(connection, request.getKeyId());
                    response.setSuccess(true).setConnection(connection);
                } else {
                    response.setSuccess(false).setMessage("authentication failed");
                }
                asyncCtx.sendResponse(response.build());
            }

            @Override
            public String interest() {
                return AuthenticationRequest.class.getName();
            }
        });
        server.registerUserProcessor(new AsyncUserProcessor<PublishRequest>() {
            @Override
            public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, PublishRequest request) {
                boolean ok = verify(request.getConnection(), request.getTs(), request.getSignature());
                if (ok) {
                    Set<String> hosts = published.get(request.getService());
                    if (hosts == null) {
                        hosts = new CopyOnWriteArraySet<String>();
                        published.put(request.getService(), hosts);
                    }
                    hosts.add(request.getHost());
                }
                asyncCtx.sendResponse(PublishResponse.newBuilder().setSuccess(ok)
                    .setMessage(ok ? "" : "not authenticated").build());
            }

            @Override
            public String interest() {
                return PublishRequest.class.getName();
            }
        });
        server.registerUserProcessor(new AsyncUserProcessor<UnpublishRequest>() {
            @Override
            public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, UnpublishRequest request) {
                boolean ok = verify(request.getConnection(), request.getTs(), request.getSignature());
                Set<String> hosts = published.get(request.getService());
                if (ok && hosts != null) {
                    hosts.remove(request.getHost());
                }
                asyncCtx.sendResponse(UnpublishResponse.newBuilder().setSuccess(ok).build());
            }

            @Override
            public String interest() {
                return UnpublishRequest.class.getName();
            }
        });
    }

    private String connectionKey(String connection) {
        String key = connections.get(connection);
        return key == null ? "" : key;
    }

    private boolean verify(String connection, long ts, String signature) {
        String secret = secrets.get(connectionKey(connection));
        return secret != null && signed(secret, ts, signature);
    }

    private static boolean signed(String secret, long ts, String signature) {
        return HmacUtils.calculateHMAC(secret, String.valueOf(ts)).equals(signature);
    }

    public GatewayServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.port();
    }

    /** the hosts each service was published under */
    public Map<String, Set<String>> getPublished() {
        return published;
    }
}
