/* Stand-in for the remoting layer's call forms over one connection: sync, oneway, future and callback. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The future and callback forms here time out differently from Bolt, as noted on them.
 */
class RpcRemoting {

    private static final AtomicInteger IDS = new AtomicInteger();

    private static RpcRequestCommand request(Object request, InvokeContext ctx, int timeout, boolean oneway)
                                                                                                        throws RemotingException {
        RpcRequestCommand cmd = new RpcRequestCommand(request);
        cmd.setId(IDS.incrementAndGet());
        cmd.setTimeout(timeout);
        cmd.setOneway(oneway);
        if (ctx != null && ctx.get(InvokeContext.BOLT_CUSTOM_SERIALIZER) != null) {
            cmd.setSerializer((Byte) ctx.get(InvokeContext.BOLT_CUSTOM_SERIALIZER));
        }
        if (ctx != null && ctx.get(InvokeContext.TR_SERIALIZE_PROTOCOL) != null) {
            cmd.setTrProtocol(true);
            cmd.setSerializer((Byte) ctx.get(InvokeContext.TR_SERIALIZE_PROTOCOL));
        }
        RpcCodec.serializeRequest(cmd, ctx);
        return cmd;
    }

    private static String addr(Connection conn) {
        return conn.getRemoteIP() + ":" + conn.getRemotePort();
    }

    private static void check(Connection conn) throws RemotingException {
        if (conn == null || !conn.isFine()) {
            throw new RemotingException("Connection is not available: " + conn);
        }
    }

    static void oneway(Connection conn, Object request, InvokeContext ctx) throws RemotingException {
        check(conn);
        conn.getChannel().writeAndFlush(request(request, ctx, -1, true));
    }

    private static InvokeFuture send(final Connection conn, Object request, InvokeContext ctx, int timeout,
                                     InvokeCallback callback) throws RemotingException {
        check(conn);
        RpcRequestCommand cmd = request(request, ctx, timeout, false);
        final InvokeFuture future = new InvokeFuture(cmd.getId(), ctx, callback);
        conn.addInvokeFuture(future);
        ChannelFuture write = conn.getChannel().writeAndFlush(cmd);
        write.addListener(f -> {
            if (!f.isSuccess()) {
                InvokeFuture failed = conn.removeInvokeFuture(future.id());
                if (failed != null) {
                    failed.setCause(new RemotingException("Send request failed: " + addr(conn), f.cause()));
                    if (callback != null && failed.tryExecute()) {
                        callback.onException(failed.getCause());
                    }
                }
            }
        });
        return future;
    }

    static Object invokeSync(Connection conn, Object request, InvokeContext ctx, int timeout)
                                                                                           throws RemotingException,
                                                                                           InterruptedException {
        InvokeFuture future = send(conn, request, ctx, timeout, null);
        try {
            return RpcCodec.waitResult(future, timeout, addr(conn));
        } finally {
            conn.removeInvokeFuture(future.id());
        }
    }

    /**
     * Bolt schedules a timer that ends such a call with a timeout. This stub schedules none, so
     * nothing ends the pending call when its timeout passes.
     */
    static RpcResponseFuture invokeWithFuture(Connection conn, Object request, InvokeContext ctx, int timeout)
                                                                                                            throws RemotingException {
        return new RpcResponseFuture(addr(conn), send(conn, request, ctx, timeout, null));
    }

    static void invokeWithCallback(final Connection conn, Object request, InvokeContext ctx,
                                   final InvokeCallback callback, final int timeout) throws RemotingException {
        final InvokeFuture future = send(conn, request, ctx, timeout, callback);
        if (timeout > 0) {
            conn.getChannel().eventLoop().schedule(new Runnable() {
                @Override
                public void run() {
                    if (conn.removeInvokeFuture(future.id()) != null && future.tryExecute()) {
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                callback.onException(new InvokeTimeoutException("Invoke timeout after " + timeout
                                                                                 + "ms, address " + addr(conn)));
                            }
                        };
                        if (callback.getExecutor() != null) {
                            callback.getExecutor().execute(task);
                        } else {
                            task.run();
                        }
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
    }
}
