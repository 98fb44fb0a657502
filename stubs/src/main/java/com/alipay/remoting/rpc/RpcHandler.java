/* Stand-in for the remoting layer's dispatcher on both ends of a connection: response frames complete pending
 * calls, request frames go to the user processor registered for their class, on its executor; a server's
 * connection that speaks HTTP goes to the HTTP processors of its paths. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.http.HttpProcessor;
import com.alipay.remoting.http.HttpProtocolSwitch;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrCustomProcessor;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * All in one handler, this stub frames, decodes and dispatches in one place, and it casts every
 * frame that is not a response to a request, so it has no heartbeat handling of its own.
 */
@ChannelHandler.Sharable
class RpcHandler extends ChannelInboundHandlerAdapter {

    /**
     * This cached pool grows without bound and so never rejects a task, unlike Bolt's default
     * server executor, which is a bounded pool. With this stub, the thread-pool-busy status comes
     * only from a processor's own executor or selector.
     */
    private static final ExecutorService                                DEFAULT_EXECUTOR = Executors
                                                                                             .newCachedThreadPool(new DefaultThreadFactory(
                                                                                                 "remoting-biz", true));

    final Map<String, UserProcessor<?>>                                 processors       = new ConcurrentHashMap<String, UserProcessor<?>>();

    final Map<ConnectionEventType, List<ConnectionEventProcessor>>      eventProcessors  = new ConcurrentHashMap<ConnectionEventType, List<ConnectionEventProcessor>>();

    final Map<String, HttpProcessor>                                    httpProcessors   = new ConcurrentHashMap<String, HttpProcessor>();

    void registerUserProcessor(UserProcessor<?> processor) {
        if (processor == null || processor.interest() == null) {
            throw new IllegalArgumentException("User processor or its interest should not be null");
        }
        // A second processor with the same interest silently replaces the first here, unlike Bolt,
        // which throws when an interest is registered twice.
        processors.put(processor.interest(), processor);
    }

    void addConnectionEventProcessor(ConnectionEventType type, ConnectionEventProcessor processor) {
        List<ConnectionEventProcessor> list = eventProcessors.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<ConnectionEventProcessor>();
            eventProcessors.put(type, list);
        }
        list.add(processor);
    }

    ChannelInitializer<SocketChannel> initializer() {
        final RpcHandler handler = this;
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Frames here carry a 4-byte length prefix that is stripped on read. Bolt's wire
                // format starts with a protocol code and carries its lengths inside the header, so
                // this pipeline cannot exchange frames with a real Bolt peer.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(64 * 1024 * 1024, 0, 4, 0, 4));
                ch.pipeline().addLast(new LengthFieldPrepender(4));
                ch.pipeline().addLast(new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                        ctx.write(msg instanceof ByteBuf ? msg : RpcCodec.encode(ctx.alloc(), msg), promise);
                    }
                });
                ch.pipeline().addLast(handler);
                if (ch.parent() != null) {
                    // a server's connection may speak HTTP instead
                    ch.pipeline().addFirst(new HttpProtocolSwitch(httpProcessors));
                }
            }
        };
    }

    private void fire(ConnectionEventType type, Connection conn) {
        List<ConnectionEventProcessor> list = eventProcessors.get(type);
        if (list != null && conn != null) {
            String remote = conn.getChannel().remoteAddress() == null ? "" : conn.getChannel().remoteAddress()
                .toString().replace("/", "");
            for (ConnectionEventProcessor p : list) {
                p.onEvent(remote, conn);
            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Connection conn = Connection.of(ctx.channel());
        fire(ConnectionEventType.CONNECT, conn);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Connection conn = ctx.channel().attr(Connection.CONNECTION).get();
        if (conn != null) {
            conn.onClose();
            fire(ConnectionEventType.CLOSE, conn);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Object command;
        ByteBuf buf = (ByteBuf) msg;
        try {
            command = RpcCodec.decode(buf);
        } finally {
            buf.release();
        }
        Connection conn = ctx.channel().attr(Connection.CONNECTION).get();
        if (command instanceof RpcResponseCommand) {
            onResponse(conn, (RpcResponseCommand) command);
        } else {
            onRequest(conn, (RpcRequestCommand) command);
        }
    }

    private void onResponse(Connection conn, final RpcResponseCommand resp) {
        final InvokeFuture future = conn.removeInvokeFuture(resp.getId());
        if (future == null) {
            return;
        }
        future.putResponse(resp);
        final InvokeCallback callback = future.getInvokeCallback();
        if (callback != null && future.tryExecute()) {
            final String addr = conn.getRemoteIP() + ":" + conn.getRemotePort();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Object result;
                    try {
                        result = RpcCodec.toResult(future, resp, addr);
                    } catch (Throwable e) {
                        callback.onException(e);
                        return;
                    }
                    callback.onResponse(result);
                }
            };
            Executor executor = callback.getExecutor();
            (executor == null ? DEFAULT_EXECUTOR : executor).execute(task);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void onRequest(final Connection conn, final RpcRequestCommand req) {
        final UserProcessor processor = processors.get(req.getRequestClass());
        final InvokeContext invokeContext = new InvokeContext();
        final DefaultAsyncContext asyncContext = new DefaultAsyncContext(conn, req, invokeContext);
        if (processor == null) {
            asyncContext.sendStatus(RpcCodec.NO_PROCESSOR, "No processor found for request: " + req.getRequestClass());
            return;
        }
        Executor executor = processor.getExecutor();
        if (processor.getExecutorSelector() != null) {
            Object header = null;
            try {
                header = req.getHeader() == null ? null : RpcCodec.decodeMap(req.getHeader());
            } catch (Exception e) {
                // the selector gets no header
            }
            Executor selected = processor.getExecutorSelector().select(req.getRequestClass(), header);
            if (selected != null) {
                executor = selected;
            }
        }
        // The task runs however long the request waited in the queue, unlike Bolt, which can drop
        // a request whose timeout passed before processing began.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    RpcCodec.deserializeRequest(req, invokeContext);
                } catch (Throwable e) {
                    asyncContext.sendStatus(RpcCodec.SERVER_SERIAL_FAIL, "Deserialize request failed: " + e.getMessage());
                    return;
                }
                BizContext bizContext = new DefaultBizContext(conn, invokeContext);
                try {
                    if (processor.isAsync()) {
                        processor.handleRequest(bizContext, asyncContext, req.getRequestObject());
                    } else {
                        asyncContext.sendResponse(processor.handleRequest(bizContext, req.getRequestObject()));
                    }
                } catch (Throwable e) {
                    asyncContext.sendStatus(RpcCodec.SERVER_EXCEPTION, e.getClass().getName() + ": " + e.getMessage());
                }
            }
        };
        try {
            (executor == null ? DEFAULT_EXECUTOR : executor).execute(task);
        } catch (RejectedExecutionException e) {
            if (processor instanceof TrCustomProcessor) {
                asyncContext.sendResponse(((TrCustomProcessor) processor).onRejectedExecutionException(null));
            } else {
                asyncContext.sendStatus(RpcCodec.SERVER_THREADPOOL_BUSY, "Server thread pool busy");
            }
        }
    }

    static class DefaultBizContext implements BizContext {

        private final Connection    connection;

        private final InvokeContext invokeContext;

        DefaultBizContext(Connection connection, InvokeContext invokeContext) {
            this.connection = connection;
            this.invokeContext = invokeContext;
        }

        @Override
        public String getRemoteAddress() {
            return connection.getRemoteIP() + ":" + connection.getRemotePort();
        }

        @Override
        public String getRemoteHost() {
            return connection.getRemoteIP();
        }

        @Override
        public int getRemotePort() {
            return connection.getRemotePort();
        }

        @Override
        public Connection getConnection() {
            return connection;
        }

        @Override
        public InvokeContext getInvokeContext() {
            return invokeContext;
        }
    }

    static class DefaultAsyncContext implements AsyncContext {

        private final Connection        connection;

        private final RpcRequestCommand request;

        private final InvokeContext     invokeContext;

        DefaultAsyncContext(Connection connection, RpcRequestCommand request, InvokeContext invokeContext) {
            this.connection = connection;
            this.request = request;
            this.invokeContext = invokeContext;
        }

        @Override
        public void sendResponse(Object responseObject) {
            if (request.isOneway()) {
                return;
            }
            RpcResponseCommand resp = new RpcResponseCommand(responseObject);
            resp.setId(request.getId());
            resp.setSerializer(request.getSerializer());
            resp.setTrProtocol(request.isTrProtocol());
            try {
                RpcCodec.serializeResponse(resp, invokeContext);
            } catch (Throwable e) {
                sendStatus(RpcCodec.SERVER_SERIAL_FAIL, "Serialize response failed: " + e.getMessage());
                return;
            }
            connection.getChannel().writeAndFlush(resp);
        }

        void sendStatus(short status, String message) {
            if (request.isOneway()) {
                return;
            }
            RpcResponseCommand resp = new RpcResponseCommand(message);
            resp.setId(request.getId());
            resp.setResponseStatus(status);
            try {
                RpcCodec.serializeResponse(resp, invokeContext);
            } catch (Exception e) {
                return;
            }
            connection.getChannel().writeAndFlush(resp);
        }
    }
}
