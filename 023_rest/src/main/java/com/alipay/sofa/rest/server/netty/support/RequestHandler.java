/*
 * Last inbound handler of the REST pipeline: it answers a 100-continue expectation, calls
 * sendError(404) on requests whose base URI path does not end with the root path, and otherwise
 * hands each request to an executor where the RequestDispatcher runs it and the response is
 * written back. One instance serves every channel of a connector, and its fields are only read
 * after construction. Exceptions raised in the pipeline get a 400 reply for decoding failures or
 * 500 otherwise, and the connection is closed.
 */
package com.alipay.sofa.rest.server.netty.support;

import com.alipay.sofa.rest.server.netty.SofaRestNettyServer;
import com.google.common.base.Strings;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jboss.resteasy.logging.Logger;
import org.jboss.resteasy.spi.Failure;

@ChannelHandler.Sharable
public class RequestHandler extends SimpleChannelInboundHandler<NettyHttpRequest> {

    private static final Logger logger     = Logger.getLogger(RequestHandler.class);
    protected final RequestDispatcher dispatcher;
    private String                    rootPath;
    private Executor                  executor;

    public RequestHandler(RequestDispatcher dispatcher, String rootPath, Executor executor) {
        this.dispatcher = dispatcher;
        // A non-null root path is made to end with a slash, so "/api" becomes "/api/" and an empty
        // path becomes "/", which turns the suffix check on; null stays null and turns it off.
        if (rootPath != null && !rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }
        this.rootPath = rootPath;
        this.executor = executor;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, NettyHttpRequest request)
                                                                                          throws Exception {
        // The interim 100 Continue reply is sent and this message is not dispatched.
        if (request.is100ContinueExpected()) {
            send100Continue(ctx);
            return;
        }

        final NettyHttpResponse response = request.getResponse();

        /**
         * If specified root-path and request path not match rootPath,return 404 directly, rootPath
         * =null is a special way.
         */
        if (!Strings.isNullOrEmpty(rootPath)) {
            // Only the suffix is compared, so a root path of "/rest/" matches a base URI raw path
            // of "/app/rest/".
            if (!request.getUri().getBaseUri().getRawPath().endsWith(rootPath)) {
                response.sendError(404, "Not match root-path:"
                                        + rootPath);
            } else {
                processAsync(ctx, request, response);
            }
        } else {
            processAsync(ctx, request, response);
        }

        // Each request adds its channel to the server's static group so stop can close it; the
        // group is a set, so repeated adds keep a single entry.
        SofaRestNettyServer.allChannels.add(ctx.channel());
    }

    /**
     * SimpleChannelInboundHandler releases the request when channelRead0 returns, so the extra
     * reference taken here keeps it usable on the worker thread until the task's finally block
     * releases it.
     */
    private void processAsync(final ChannelHandlerContext ctx, final NettyHttpRequest request,
                              final NettyHttpResponse response) throws IOException {

        //Increase the reference count, we don't release it here.
        ReferenceCountUtil.retain(request);

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        service(ctx, request, response);
                    } finally {
                        //Release the input
                        ReferenceCountUtil.release(request);
                    }
                }
            });
        } catch (Throwable e) {
            // If the executor refuses the task, the task never runs and never releases, so the
            // extra reference is dropped here before a 500 is written directly.
            if (request.refCnt() > 1) {
                ReferenceCountUtil.safeRelease(request);
            }
            logger.error("Process rest request err!", e);
            response.sendError(500,
                "service executor err:" + e.getMessage());
            ctx.writeAndFlush(response);
        }
    }

    /**
     * Runs on a worker thread; a RESTEasy Failure resets the response to its error code and any
     * other exception resets it to 500, the response is then written in every case, and a
     * non-keep-alive request closes the channel once that write completes.
     */
    private void service(final ChannelHandlerContext ctx, final NettyHttpRequest request,
                         final NettyHttpResponse response) {
        try {
            dispatcher.service(ctx, request, response, true);
        } catch (Failure failure) {
            response.reset();
            response.setStatus(failure.getErrorCode());
        } catch (Exception exception) {
            response.reset();
            response.setStatus(500);
            logger.error("Unexpected", exception);
        }

        ChannelFuture future = ctx.writeAndFlush(response);
        if (!request.isKeepAlive()) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private void send100Continue(ChannelHandlerContext ctx) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.CONTINUE);
        ctx.writeAndFlush(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("Error  happens on  request processing in netty server!" + ctx.channel(), cause);

        final HttpResponse response;
        // DecoderException marks a request that could not be parsed, answered with 400; any other
        // error gets 500, and the channel is closed in both cases.
        if (cause instanceof DecoderException) {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        } else {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }

        ctx.writeAndFlush(response);
        ctx.close();
    }
}
