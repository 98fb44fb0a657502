/*
 * Registers and unregisters publishers with gateway registry servers through the remoting
 * RpcClient. Server addresses come from a DefaultServerManager. doConnect keeps one authenticated
 * pooled connection per address in urlConnectionMap and records the connection value returned by
 * auth in registerConnMap. Each publish or unpublish request is signed with an HMAC of its
 * timestamp and sent over a short-lived standalone connection of a second client. RegisterCache
 * holds the publishers and the server IPs each one is registered on. A CLOSE event clears an IP's
 * entries, and the daemon RegistryCheckThread periodically retries each publisher on each address
 * not marked registered.
 */
package com.teldanix.provider;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.util.StringUtils;
import com.alipay.sofa.rpc.constants.GatewayConstants;
import com.alipay.sofa.rpc.util.HmacUtils;
import com.teldanix.api.GatewayClient;
import com.teldanix.api.GatewayClientConfig;
import com.teldanix.api.GatewayException;
import com.teldanix.api.Publisher;
import com.teldanix.discovery.v2.AuthenticationRequest;
import com.teldanix.discovery.v2.AuthenticationResponse;
import com.teldanix.discovery.v2.PublishRequest;
import com.teldanix.discovery.v2.PublishResponse;
import com.teldanix.discovery.v2.UnpublishRequest;
import com.teldanix.discovery.v2.UnpublishResponse;
import com.teldanix.locator.DefaultServerManager;
import com.teldanix.locator.ServerAddressListener;
import com.teldanix.locator.ServerManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGatewayClient implements GatewayClient {

    private static final Logger logger = LoggerFactory.getLogger(DefaultGatewayClient.class);

    /**
     * Shared by register, unRegister, the CLOSE handler and the check thread, so registration
     * state is keyed by server IP everywhere.
     */
    private RegisterCache registerCache = new RegisterCache();

    private GatewayClientConfig config;

    /**
     * Source of the server addresses used by register, unRegister and each check pass.
     */
    private ServerManager processServerManager;

    /**
     * Holds a connection only after a successful auth in doConnect; doRegister and doUnRegister
     * read it as the liveness check.
     */
    private ConcurrentMap<Url, Connection> urlConnectionMap;

    /**
     * Pooled client for the authenticated connections; it carries the user processors and the
     * CLOSE handler.
     */
    private RpcClient rpcClient;

    /**
     * Separate client used only to open the standalone connections that carry publish and
     * unpublish requests.
     */
    private RpcClient registryRpcClient;

    private FrameSerializer frameSerializer;

    /**
     * Maps a connection's local address string to the connection value from the auth response,
     * which doRegister puts into PublishRequest.connection.
     */
    private ConcurrentMap<String, String> registerConnMap;

    public DefaultGatewayClient(GatewayClientConfig config) {
        this.config = config;

        // Because init runs in the constructor, a new client connects and starts its check thread
        // as soon as it is built.
        init();
    }

    public void init() {
        urlConnectionMap = new ConcurrentHashMap<Url, Connection>();
        frameSerializer = new FrameSerializer();
        // Order matters. frameSerializer must exist before initRpcClient registers it. The
        // RpcClient must exist before the server manager is built, because its constructor
        // subscribes a listener that calls doConnect. The check thread starts last because it
        // reads processServerManager.
        registerConnMap = new ConcurrentHashMap<String, String>();

        //初始化bolt客户端
        initRpcClient();
        //初始化server管理器
        this.processServerManager = buildServerManager();
        //启动定时线程
        new RegistryCheckThread().start();
    }

    /**
     * Overridable hook. The default watches a fixed domain, and on each address change it connects
     * and authenticates to every address in the new list, reusing connections that are still fine.
     */
    protected ServerManager buildServerManager() {
        return new DefaultServerManager(config, "GW_REGISTRY_CLOUD", new ServerAddressListener() {
            @Override
            public void onChange(List<Url> urls) {
                //有变更, 更新连接
                for (Url url : urls) {
                    doConnect(url);
                }
            }
        });
    }

    private void initRpcClient() {
        rpcClient = new RpcClient();
        registerCustomSerializer();
        registerUserProcessors();
        // Processors, serializers and this handler are all added before rpcClient.init(). On CLOSE
        // the records for the remote IP are cleared, so the next check pass registers publishers
        // there again.
        rpcClient.addConnectionEventProcessor(ConnectionEventType.CLOSE, new ConnectionEventProcessor() {
            @Override
            public void onEvent(String remoteAddr, Connection conn) {
                String remoteIP = conn.getRemoteIP();
                registerCache.clearRegisterInfo(remoteIP);
                logger.info("[gateway] connection closed, clear register info, remote: {}", remoteAddr);
            }
        });
        rpcClient.init();

        // CustomSerializerManager is called statically, so the serializers registered above also
        // apply to requests sent by this client.
        registryRpcClient = new RpcClient();
        registryRpcClient.init();
    }

    private void registerUserProcessors() {
        // A null processor list is allowed and registers nothing.
        if (null != config.getUserProcessors()) {
            for (UserProcessor userProcessor : config.getUserProcessors()) {
                rpcClient.registerUserProcessor(userProcessor);
            }
        }
    }

    private void registerCustomSerializer() {
        // The serializer registry is static and shared by all clients in the JVM, so each class is
        // registered only when absent. A second DefaultGatewayClient therefore keeps the first
        // one's FrameSerializer.
        if (CustomSerializerManager.getCustomSerializer(PublishRequest.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(PublishRequest.class.getName(), frameSerializer);
        }
        if (CustomSerializerManager.getCustomSerializer(PublishResponse.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(PublishResponse.class.getName(), frameSerializer);
        }
        if (CustomSerializerManager.getCustomSerializer(UnpublishRequest.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(UnpublishRequest.class.getName(), frameSerializer);
        }
        if (CustomSerializerManager.getCustomSerializer(UnpublishResponse.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(UnpublishResponse.class.getName(), frameSerializer);
        }
        if (CustomSerializerManager.getCustomSerializer(AuthenticationRequest.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(AuthenticationRequest.class.getName(), frameSerializer);
        }
        if (CustomSerializerManager.getCustomSerializer(AuthenticationResponse.class.getName()) == null) {
            CustomSerializerManager.registerCustomSerializer(AuthenticationResponse.class.getName(), frameSerializer);
        }
    }

    private Connection doConnect(Url url) {
        try {
            //复用连接
            Connection connection = urlConnectionMap.get(url);
            // A cached connection is reused only while isFine; otherwise a connection is fetched
            // from the pool.
            if (null != connection && connection.isFine()) {
                //说明存在，而且连接正常
                return connection;
            }

            //获取新建一个连接
            connection = rpcClient.getConnection(url, GatewayConstants.CONNECTION_TIMEOUT);

            //屏蔽连接的心跳机制
            rpcClient.disableConnHeartbeat(url);

            //connection是否登陆过, 未登录则调用auth接口
            connection.getAttribute("gateway.authed");
            Object attribute = connection.getAttribute("gateway.authed");
            // After auth the attribute holds Boolean true, whose toString "true" parseBoolean
            // accepts. A pooled connection that is already authenticated skips auth and is
            // returned without updating either map.
            if (attribute == null || !Boolean.parseBoolean(attribute.toString())) {
                //构造 auth v2 连接请求包
                AuthenticationRequest authRequest = GatewayAuthHelper.buildAuthV2(
                        config.getAccessKey(),
                        config.getSecretKey(),
                        config.getAlgorithm());
                InvokeContext invokeContext = new InvokeContext();
                invokeContext.put(InvokeContext.BOLT_CUSTOM_SERIALIZER, GatewayConstants.PB_PROTOCOL);
                // Auth goes over the pooled connection that is then cached, unlike publish and
                // unpublish, which use standalone connections.
                AuthenticationResponse authResponse = (AuthenticationResponse) rpcClient.invokeSync(connection, authRequest, invokeContext, GatewayConstants.INVOKE_TIMEOUT);
                if (null != authResponse && authResponse.getSuccess()) {
                    //登陆成功
                    connection.setAttribute("gateway.authed", true);
                    //绑定链接
                    urlConnectionMap.put(url, connection);
                    // Keyed by the local address string, the same key doRegister looks up when it
                    // builds the publish request.
                    registerConnMap.put(connection.getLocalAddress().toString(), authResponse.getConnection());
                    logger.info("[gateway] auth success, local: {}, url: {}", connection.getLocalAddress().toString(), url.getOriginUrl());
                } else {
                    //连接clear
                    logger.warn("[gateway] auth failed, url: {}, result: {}", url.getOriginUrl(), authResponse);
                    // After a failed auth the connection is closed, not cached and not returned.
                    connection.close();
                    return null;
                }
            }

            return connection;
        } catch (Exception e) {
            logger.error("[gateway] connect url failed, url: {}", url.getOriginUrl(), e);
            // Any failure, including a timeout or an unexpected response type failing the cast, is
            // wrapped in GatewayException for the caller.
            throw new GatewayException("Connect to server failed, url: " + url.getOriginUrl(), e);
        }
    }

    @Override
    public void register(Publisher publisher) {
        //保存publisher到缓存
        this.registerCache.addPublisher(publisher);
        // The publisher is cached before any network call, so a server that fails here is retried
        // by the check thread. A GatewayException from one address ends this loop and reaches the
        // caller.
        List<Url> serverUrls = processServerManager.getServerUrls();

        for (Url serverUrl : serverUrls) {
           doRegister(publisher, serverUrl);
        }
    }

    @Override
    public void unRegister(Publisher publisher) {
        //从缓存删除publisher
        this.registerCache.removePublisher(publisher);
        // Removing the publisher first means the check thread no longer retries it; a server that
        // fails here is not retried.
        List<Url> serverUrls = processServerManager.getServerUrls();

        for (Url serverUrl : serverUrls) {
            doUnRegister(publisher, serverUrl);
        }
    }

    private void doUnRegister(Publisher publisher, Url serverUrl) {
        try {
            Connection connection = urlConnectionMap.get(serverUrl);
            // Unlike doRegister, no reconnect is tried: without a fine cached connection the
            // address is skipped with no log.
            if (null == connection || !connection.isFine()) {
                return;
            }

            long current = System.currentTimeMillis();

            // The request's connection field is the pooled connection's local ip:port, not the
            // registerConnMap value that publish uses.
            UnpublishRequest request = buildUnpublishRequest(publisher, config.getSecretKey(), connection, current);

            InvokeContext invokeContext = new InvokeContext();
            invokeContext.put(InvokeContext.BOLT_CUSTOM_SERIALIZER, GatewayConstants.PB_PROTOCOL);

            // The request travels on a fresh standalone connection, which finally closes whether
            // the call succeeds, fails or times out. The pooled connection serves only as the
            // liveness check and the source of identity.
            Connection standaloneConnection = registryRpcClient.createStandaloneConnection(serverUrl.getIp(), serverUrl.getPort(), GatewayConstants.CONNECTION_TIMEOUT);
            UnpublishResponse response;
            try {
                response = (UnpublishResponse) registryRpcClient.invokeSync(standaloneConnection, request, invokeContext, GatewayConstants.INVOKE_TIMEOUT);
            } finally {
                registryRpcClient.closeStandaloneConnection(standaloneConnection);
            }

            // A null response is only logged: it neither throws nor counts as success.
            if (null == response) {
                logger.warn("[gateway] unregister publisher return null, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher);
                return;
            }

            if (response.getSuccess()) {
                logger.info("[gateway] unregister publisher success, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher);
            } else {
                logger.warn("[gateway] unregister publisher failed, url: {}, publisher: {}, resp: {}", serverUrl.getOriginUrl(), publisher, response);
            }
        } catch (Exception e) {
            logger.error("[gateway] unregister publisher error, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher, e);
            throw new GatewayException("Unregister failed, url: " + serverUrl.getOriginUrl(), e);
        }
    }

    /**
     * ts and the signed text come from the same value: the signature is the HMAC, under the secret
     * key, of the decimal timestamp string. For current 12345 the signed text is "12345".
     */
    protected UnpublishRequest buildUnpublishRequest(Publisher publisher, String secretKey, Connection connection, long current) {
        return UnpublishRequest.newBuilder()
                .setService(publisher.getServiceName())
                .setHost(publisher.getHost())
                .setConnection(connection.getLocalIP() + ":" + connection.getLocalPort())
                .setTs(current)
                .setSignature(HmacUtils.calculateHMAC(secretKey, String.valueOf(current)))
                .build();
    }


    private void doRegister(Publisher publisher, Url serverUrl) {

        try {
            //获得一个已连接
            Connection connection = urlConnectionMap.get(serverUrl);
            // A missing or broken connection triggers doConnect, which returns null after a failed
            // auth.
            if (null == connection || !connection.isFine()) {
                //已有连接不可用, 重连后再试
                connection = doConnect(serverUrl);
            }

            if (null == connection) {
                logger.warn("[gateway] connection is not ready, url: {}", serverUrl);
                return;
            }

            long current = System.currentTimeMillis();

            String conn = registerConnMap.get(connection.getLocalAddress().toString());
            // The value is blank when no auth by this client stored one for this local address;
            // then the local ip:port is sent instead.
            if (StringUtils.isBlank(conn)) {
                conn = connection.getLocalIP() + ":" + connection.getLocalPort();
            }

            PublishRequest request = buildPublishRequest(publisher, config.getSecretKey(), current, conn);

            InvokeContext invokeContext = new InvokeContext();
            invokeContext.put(InvokeContext.BOLT_CUSTOM_SERIALIZER, GatewayConstants.PB_PROTOCOL);

            Connection standaloneConnection = registryRpcClient.createStandaloneConnection(serverUrl.getIp(), serverUrl.getPort(), GatewayConstants.CONNECTION_TIMEOUT);
            PublishResponse response;
            try {
                response = (PublishResponse) registryRpcClient.invokeSync(standaloneConnection, request, invokeContext, GatewayConstants.INVOKE_TIMEOUT);
            } finally {
                registryRpcClient.closeStandaloneConnection(standaloneConnection);
            }

            if (null == response) {
                logger.warn("[gateway] register publisher return null, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher);
                return;
            }

            if (response.getSuccess()) {
                logger.info("[gateway] register publisher success, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher);
                // Success is recorded under the server IP, the key the CLOSE handler clears and
                // the check thread reads. A failed or null response records nothing, so the next
                // pass retries.
                registerCache.registerOk(publisher, serverUrl.getIp());
            } else {
                logger.warn("[gateway] register publisher failed, url: {}, publisher: {}, resp: {}", serverUrl.getOriginUrl(), publisher, response);
            }
        } catch (Exception e) {
            logger.error("[gateway] register publisher error, url: {}, publisher: {}", serverUrl.getOriginUrl(), publisher, e);
            throw new GatewayException("Register failed, url: " + serverUrl.getOriginUrl(), e);
        }
    }

    protected PublishRequest buildPublishRequest(Publisher publisher, String secretKey, long current, String conn) {
        return PublishRequest.newBuilder()
                .setService(publisher.getServiceName())
                .setHost(publisher.getHost())
                .setConnection(conn)
                .setTs(current)
                .setSignature(HmacUtils.calculateHMAC(secretKey, String.valueOf(current)))
                .build();
    }

    /**
     * Daemon thread, so it does not keep the JVM alive; its loop has no exit condition.
     */
    class RegistryCheckThread extends Thread {
        public RegistryCheckThread() {
            super("RegistryCheckThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // It sleeps first, so the first pass comes one interval after start. With the
                    // builder default of 3000, a pass starts about 3 seconds after the previous
                    // one ends.
                    Thread.sleep(config.getRecheckInterval());
                    List<Url> serverUrls = processServerManager.getServerUrls();
                    // The publisher map is read fresh on each pass, so the next round sees any
                    // publishers added or removed by register and unRegister.
                    ConcurrentMap<Publisher, ConcurrentMap<String, Boolean>> allPublishersRegResult = registerCache.getAllPublishersRegResult();
                    for (Map.Entry<Publisher, ConcurrentMap<String, Boolean>> entry : allPublishersRegResult.entrySet()) {
                        Publisher publisher = entry.getKey();
                        ConcurrentMap<String, Boolean> resultMap = entry.getValue();
                        // A publisher with no result map counts as registered nowhere, so every
                        // address is tried.
                        if (null == resultMap) {
                            resultMap = new ConcurrentHashMap<String, Boolean>();
                        }
                        for (Url serverUrl : serverUrls) {
                            // The lookup is by IP only, so two addresses sharing an IP but with
                            // different ports share one entry.
                            Boolean registered = resultMap.get(serverUrl.getIp());
                            if (null != registered && registered) {
                                continue;
                            } else {
                                try {
                                    doRegister(publisher, serverUrl);
                                } catch (GatewayException e) {
                                    // Already logged in doRegister; continue with the next address.
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Throwable is caught so the loop survives any failure, including
                    // GatewayException from doRegister. A failing address does not end the pass.
                    logger.error("[gateway] registry check failed", e);
                }
            }
        }
    }
}
