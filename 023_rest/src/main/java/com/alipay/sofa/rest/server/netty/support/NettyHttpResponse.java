/*
 * Collects what RESTEasy writes for one request: the status, the output headers, and a body
 * written through a stream into an unpooled buffer that grows as needed. Normal responses leave
 * the channel untouched here. Only sendError writes to the channel: it sends a status with an
 * empty body and sets the committed flag, which isCommitted reports and which makes a second
 * sendError throw.
 */
package com.alipay.sofa.rest.server.netty.support;

import com.alipay.lookout.api.DistributionSummary;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;

import org.jboss.resteasy.specimpl.MultivaluedMapImpl;
import org.jboss.resteasy.spi.HttpResponse;

/**
 * The response is collected in a buffer; RestEasyHttpResponseEncoder turns it into a Netty
 * response once the request is served. sendError answers on the channel at once.
 */
public class NettyHttpResponse implements HttpResponse {

    private final ChannelHandlerContext          ctx;
    private final boolean                        keepAlive;
    /**
     * 200 unless the resource or sendError changes it.
     */
    private int                                  status        = 200;
    private final MultivaluedMap<String, Object> outputHeaders = new MultivaluedMapImpl<String, Object>();
    private final ByteBuf                        buffer        = Unpooled.buffer();
    /**
     * Replaceable through setOutputStream; bytes written to a replacement stream never reach
     * buffer.
     */
    private OutputStream                         os            = new ByteBufOutputStream(buffer);
    /**
     * Set only by sendError.
     */
    private boolean                              committed;

    public NettyHttpResponse(ChannelHandlerContext ctx, boolean keepAlive) {
        this.ctx = ctx;
        this.keepAlive = keepAlive;
    }

    public ByteBuf getBuffer() {
        return buffer;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Called once the resource method has run and its entity has been written, so the buffer
     * holds the whole body.
     */
    public void setOutputDistributionSummary(DistributionSummary outputDistributionSummary) {
        // Records the readable byte count as the body size; bytes already read out of the buffer
        // are not counted.
        outputDistributionSummary.record(buffer.readableBytes());
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public MultivaluedMap<String, Object> getOutputHeaders() {
        return outputHeaders;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return os;
    }

    @Override
    public void setOutputStream(OutputStream os) {
        this.os = os;
    }

    @Override
    public void addNewCookie(NewCookie cookie) {
        // Stored as the NewCookie object under Set-Cookie, not as header text.
        outputHeaders.add(HttpHeaders.SET_COOKIE, cookie);
    }

    @Override
    public void sendError(int status) throws IOException {
        // A null message means the standard reason phrase, so 404 gives Not Found.
        sendError(status, null);
    }

    @Override
    public void sendError(int status, String message) throws IOException {
        if (committed) {
            throw new IllegalStateException("response is already committed");
        }
        this.status = status;
        HttpResponseStatus responseStatus = message == null ? HttpResponseStatus.valueOf(status)
            : new HttpResponseStatus(status, message);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            responseStatus);
        // The error carries no body; the collected buffer and output headers are not sent.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        if (keepAlive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        ChannelFuture future = ctx.writeAndFlush(response);
        if (!keepAlive) {
            // Without keep-alive, the channel is closed once the write completes.
            future.addListener(ChannelFutureListener.CLOSE);
        }
        // Set without waiting for the write to complete; a second sendError then throws.
        committed = true;
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void reset() {
        // Only the body and headers are cleared; the status and the committed flag stay as they
        // are.
        buffer.clear();
        outputHeaders.clear();
    }
}
