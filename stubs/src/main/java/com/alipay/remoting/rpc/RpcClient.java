/* Stand-in for the remoting layer's client: pooled and standalone Netty connections, and the call forms. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ConcurrentHashMap;

public class RpcClient {

    private static final EventLoopGroup               WORKERS     = new NioEventLoopGroup(0, new DefaultThreadFactory(
                                                                      "remoting-client", true));

    private final RpcHandler                          handler     = new RpcHandler();

    private final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<String, Connection>();

    private Bootstrap                                 bootstrap;

    public void init() {
        bootstrap = new Bootstrap().group(WORKERS).channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true).handler(handler.initializer());
    }

    public void startup() {
        init();
    }

    public void shutdown() {
        for (Connection conn : connections.values()) {
            conn.close();
        }
        connections.clear();
    }

    public void registerUserProcessor(UserProcessor<?> processor) {
        handler.registerUserProcessor(processor);
    }

    public void addConnectionEventProcessor(ConnectionEventType type, ConnectionEventProcessor processor) {
        handler.addConnectionEventProcessor(type, processor);
    }

    private Bootstrap bootstrap() {
        if (bootstrap == null) {
            init();
        }
        return bootstrap;
    }

    private Connection connect(String ip, int port, int connectTimeout) throws RemotingException {
        ChannelFuture future = bootstrap().clone()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout > 0 ? connectTimeout : 3000)
            .connect(ip, port);
        future.awaitUninterruptibly();
        if (!future.isSuccess()) {
            throw new RemotingException("Create connection failed, address " + ip + ":" + port, future.cause());
        }
        return Connection.of(future.channel());
    }

    private static Url parse(String address) {
        // Only the text after the last colon is read, as the port. The remoting library's address
        // parser also accepts properties after a question mark. Here such a suffix would reach
        // Integer.parseInt and throw NumberFormatException.
        int idx = address.lastIndexOf(':');
        return new Url(address, address.substring(0, idx), Integer.parseInt(address.substring(idx + 1)));
    }

    public Connection getConnection(Url url, int connectTimeout) throws RemotingException, InterruptedException {
        String key = url.getUniqueKey();
        synchronized (connections) {
            Connection conn = connections.get(key);
            // One connection is kept per unique key and replaced when it is missing or not fine.
            // The remoting library keeps a pool per address and can hold several connections to
            // it.
            if (conn == null || !conn.isFine()) {
                conn = connect(url.getIp(), url.getPort(), connectTimeout);
                connections.put(key, conn);
            }
            return conn;
        }
    }

    public Connection getConnection(String address, int connectTimeout) throws RemotingException,
                                                                        InterruptedException {
        return getConnection(parse(address), connectTimeout);
    }

    public Connection createStandaloneConnection(String ip, int port, int connectTimeout) throws RemotingException {
        return connect(ip, port, connectTimeout);
    }

    public Connection createStandaloneConnection(String address, int connectTimeout) throws RemotingException {
        Url url = parse(address);
        return connect(url.getIp(), url.getPort(), connectTimeout);
    }

    public void closeStandaloneConnection(Connection conn) {
        if (conn != null) {
            conn.close();
        }
    }

    public void closeConnection(Url url) {
        Connection conn = connections.remove(url.getUniqueKey());
        if (conn != null) {
            conn.close();
        }
    }

    public boolean checkConnection(String address) {
        Connection conn = connections.get(parse(address).getUniqueKey());
        return conn != null && conn.isFine();
    }

    /** this client sends no heartbeats, so there is nothing to turn off */
    public void disableConnHeartbeat(Url url) {
    }

    public void oneway(Url url, Object request, InvokeContext ctx) throws RemotingException, InterruptedException {
        // Every Url and address call form in this stub connects with a fixed 3000 ms timeout. The
        // remoting library uses the connect timeout that the Url carries.
        RpcRemoting.oneway(getConnection(url, 3000), request, ctx);
    }

    public void oneway(String address, Object request, InvokeContext ctx) throws RemotingException,
                                                                         InterruptedException {
        oneway(parse(address), request, ctx);
    }

    public void oneway(Connection conn, Object request, InvokeContext ctx) throws RemotingException {
        RpcRemoting.oneway(conn, request, ctx);
    }

    public Object invokeSync(Url url, Object request, InvokeContext ctx, int timeoutMillis) throws RemotingException,
                                                                                            InterruptedException {
        return RpcRemoting.invokeSync(getConnection(url, 3000), request, ctx, timeoutMillis);
    }

    public Object invokeSync(String address, Object request, InvokeContext ctx, int timeoutMillis)
                                                                                                throws RemotingException,
                                                                                                InterruptedException {
        return invokeSync(parse(address), request, ctx, timeoutMillis);
    }

    public Object invokeSync(String address, Object request, int timeoutMillis) throws RemotingException,
                                                                               InterruptedException {
        return invokeSync(parse(address), request, null, timeoutMillis);
    }

    public Object invokeSync(Connection conn, Object request, InvokeContext ctx, int timeoutMillis)
                                                                                                 throws RemotingException,
                                                                                                 InterruptedException {
        return RpcRemoting.invokeSync(conn, request, ctx, timeoutMillis);
    }

    public RpcResponseFuture invokeWithFuture(Url url, Object request, InvokeContext ctx, int timeoutMillis)
                                                                                                         throws RemotingException,
                                                                                                         InterruptedException {
        return RpcRemoting.invokeWithFuture(getConnection(url, 3000), request, ctx, timeoutMillis);
    }

    public RpcResponseFuture invokeWithFuture(Connection conn, Object request, InvokeContext ctx, int timeoutMillis)
                                                                                                                 throws RemotingException {
        return RpcRemoting.invokeWithFuture(conn, request, ctx, timeoutMillis);
    }

    public void invokeWithCallback(Url url, Object request, InvokeContext ctx, InvokeCallback callback,
                                   int timeoutMillis) throws RemotingException, InterruptedException {
        RpcRemoting.invokeWithCallback(getConnection(url, 3000), request, ctx, callback, timeoutMillis);
    }

    public void invokeWithCallback(Connection conn, Object request, InvokeContext ctx, InvokeCallback callback,
                                   int timeoutMillis) throws RemotingException {
        RpcRemoting.invokeWithCallback(conn, request, ctx, callback, timeoutMillis);
    }

    public RpcResponseFuture invokeWithFuture(String address, Object request, InvokeContext ctx,
                                              int timeoutMillis) throws RemotingException,
                                                                 InterruptedException {
        return invokeWithFuture(parse(address), request, ctx, timeoutMillis);
    }

    public void invokeWithCallback(String address, Object request, InvokeContext ctx,
                                   InvokeCallback callback, int timeoutMillis)
                                                                              throws RemotingException,
                                                                              InterruptedException {
        invokeWithCallback(parse(address), request, ctx, callback, timeoutMillis);
    }
}
