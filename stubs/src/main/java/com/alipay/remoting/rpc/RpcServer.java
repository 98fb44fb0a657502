/* Stand-in for the remoting layer's server: a Netty acceptor whose requests go to the registered user processors,
 * and whose HTTP requests go to the registered HTTP processors. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.http.HttpProcessor;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

/**
 * Unlike Bolt's server, this stub offers only invokeSync and oneway on a given Connection, with no
 * future, callback or address-based forms.
 */
public class RpcServer {

    private final String     ip;

    private int              port;

    private final RpcHandler handler = new RpcHandler();

    private EventLoopGroup   boss;

    private EventLoopGroup   workers;

    private Channel          channel;

    public RpcServer(int port) {
        this(null, port);
    }

    public RpcServer(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void registerUserProcessor(UserProcessor<?> processor) {
        handler.registerUserProcessor(processor);
    }

    /** serves GET and POST requests of the path on this server's port */
    public void registerHttpProcessor(String path, HttpProcessor processor) {
        handler.httpProcessors.put(path, processor);
    }

    public void addConnectionEventProcessor(ConnectionEventType type, ConnectionEventProcessor processor) {
        handler.addConnectionEventProcessor(type, processor);
    }

    public synchronized boolean start() {
        if (channel != null) {
            return false;
        }
        boss = new NioEventLoopGroup(1, new DefaultThreadFactory("remoting-server-boss", true));
        workers = new NioEventLoopGroup(0, new DefaultThreadFactory("remoting-server-worker", true));
        ServerBootstrap bootstrap = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
            .option(ChannelOption.SO_REUSEADDR, true).childOption(ChannelOption.TCP_NODELAY, true)
            .childHandler(handler.initializer());
        InetSocketAddress address = ip == null ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
        try {
            channel = bootstrap.bind(address).sync().channel();
        } catch (Exception e) {
            boss.shutdownGracefully();
            workers.shutdownGracefully();
            throw new IllegalStateException("Start server failed on port " + port, e);
        }
        port = ((InetSocketAddress) channel.localAddress()).getPort();
        return true;
    }

    public void startup() {
        start();
    }

    public synchronized boolean stop() {
        if (channel == null) {
            return false;
        }
        channel.close().awaitUninterruptibly();
        boss.shutdownGracefully();
        workers.shutdownGracefully();
        channel = null;
        return true;
    }

    public void shutdown() {
        stop();
    }

    public boolean isStarted() {
        return channel != null && channel.isActive();
    }

    public int port() {
        return port;
    }

    public String ip() {
        return ip;
    }

    public Object invokeSync(Connection conn, Object request, InvokeContext ctx, int timeoutMillis)
                                                                                                 throws RemotingException,
                                                                                                 InterruptedException {
        return RpcRemoting.invokeSync(conn, request, ctx, timeoutMillis);
    }

    public void oneway(Connection conn, Object request, InvokeContext ctx) throws RemotingException {
        RpcRemoting.oneway(conn, request, ctx);
    }
}
