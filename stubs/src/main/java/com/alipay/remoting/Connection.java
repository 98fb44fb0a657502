/* Stand-in for the remoting layer's connection: one Netty channel, its pending calls and attributes. */
package com.alipay.remoting;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

public class Connection {

    public static final AttributeKey<Connection>                CONNECTION = AttributeKey.valueOf("connection");

    private final Channel                                       channel;

    private final ConcurrentHashMap<Integer, InvokeFuture>      invokeFutures = new ConcurrentHashMap<Integer, InvokeFuture>();

    private final ConcurrentHashMap<String, Object>             attributes    = new ConcurrentHashMap<String, Object>();

    public Connection(Channel channel) {
        this.channel = channel;
        channel.attr(CONNECTION).setIfAbsent(this);
    }

    /** The one connection of a channel: the connecting thread and the channel's own events race to make it. */
    public static Connection of(Channel channel) {
        Connection conn = channel.attr(CONNECTION).get();
        return conn != null ? conn : new Connection(channel).channel.attr(CONNECTION).get();
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isFine() {
        return channel != null && channel.isActive();
    }

    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) channel.localAddress();
    }

    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) channel.remoteAddress();
    }

    public String getLocalIP() {
        return getLocalAddress().getAddress().getHostAddress();
    }

    public int getLocalPort() {
        return getLocalAddress().getPort();
    }

    public String getRemoteIP() {
        return getRemoteAddress().getAddress().getHostAddress();
    }

    public int getRemotePort() {
        return getRemoteAddress().getPort();
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public void addInvokeFuture(InvokeFuture future) {
        invokeFutures.put(future.id(), future);
    }

    public InvokeFuture removeInvokeFuture(int id) {
        return invokeFutures.remove(id);
    }

    /** fails every pending call of this connection */
    public void onClose() {
        // Bolt's Connection.onClose puts a connection-closed response into each pending future and
        // runs its callback. Here each future only gets a RemotingException as its cause, and no
        // callback is run.
        for (Integer id : invokeFutures.keySet()) {
            InvokeFuture future = invokeFutures.remove(id);
            if (future != null) {
                future.setCause(new com.alipay.remoting.exception.RemotingException("Connection closed: "
                                                                                   + channel.remoteAddress()));
            }
        }
    }

    public void close() {
        channel.close();
    }
}
