/*
 * Adapts one aggregated Netty HTTP request to RESTEasy's request interface: headers, URI, method
 * and attributes are held in fields, and the body is read through a stream over the content
 * buffer. refCnt, retain, touch and release all act on that single buffer, so releasing the
 * request frees the body, and the request must not be read once its count reaches zero. The paired
 * NettyHttpResponse supplies the keep-alive choice, and asynchronous suspension is refused through
 * one shared context.
 */
package com.alipay.sofa.rest.server.netty.support;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCounted;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.plugins.server.BaseHttpRequest;
import org.jboss.resteasy.specimpl.ResteasyHttpHeaders;
import org.jboss.resteasy.spi.ResteasyAsynchronousContext;
import org.jboss.resteasy.spi.ResteasyAsynchronousResponse;
import org.jboss.resteasy.spi.ResteasyUriInfo;

/**
 * A RESTEasy request over one aggregated Netty request. It holds a reference to the body buffer,
 * so it is reference counted like the buffer.
 */
public class NettyHttpRequest extends BaseHttpRequest implements ReferenceCounted {

    /**
     * Used only to find the channel's remote address.
     */
    private final ChannelHandlerContext ctx;
    private final ResteasyHttpHeaders   httpHeaders;
    private final NettyHttpResponse     response;
    private final boolean               is100ContinueExpected;
    private final ByteBuf               content;
    /**
     * Attributes live only as long as this request object.
     */
    private final Map<String, Object>   attributes = new HashMap<String, Object>();
    private String                      httpMethod;
    /**
     * Starts as a stream over content; once RESTEasy swaps it through setInputStream, reads no
     * longer move content's reader index.
     */
    private InputStream                 inputStream;

    public NettyHttpRequest(ChannelHandlerContext ctx, ResteasyHttpHeaders httpHeaders,
                            ResteasyUriInfo uri, String httpMethod, NettyHttpResponse response,
                            boolean is100ContinueExpected, ByteBuf content) {
        super(uri);
        this.ctx = ctx;
        this.httpHeaders = httpHeaders;
        this.httpMethod = httpMethod;
        this.response = response;
        this.is100ContinueExpected = is100ContinueExpected;
        this.content = content;
        // ByteBufInputStream reads from the buffer's current reader index onward and advances that
        // index as it reads.
        this.inputStream = new ByteBufInputStream(content);
    }

    public boolean is100ContinueExpected() {
        return is100ContinueExpected;
    }

    public NettyHttpResponse getResponse() {
        return response;
    }

    public boolean isKeepAlive() {
        // Keep-alive was decided when the response object was built.
        return response.isKeepAlive();
    }

    /** the body; its reader index tells how many bytes the resource has read */
    public ByteBuf content() {
        return content;
    }

    public String getRemoteAddress() {
        SocketAddress address = ctx.channel().remoteAddress();
        // For an IP socket address the numeric host address is returned, without the port; any
        // other address type falls back to its toString, or to "null" when the channel has no
        // remote address.
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getAddress().getHostAddress();
        }
        return String.valueOf(address);
    }

    @Override
    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    @Override
    public MultivaluedMap<String, String> getMutableHeaders() {
        return httpHeaders.getMutableHeaders();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void setInputStream(InputStream stream) {
        this.inputStream = stream;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    @Override
    public void setHttpMethod(String method) {
        this.httpMethod = method;
    }

    @Override
    public Object getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // The enumeration runs over the live key set, so adding or removing an attribute while
        // walking it may make the next step throw ConcurrentModificationException.
        return Collections.enumeration(attributes.keySet());
    }

    /** requests are served synchronously on the worker pool; suspending is not offered */
    @Override
    public ResteasyAsynchronousContext getAsyncContext() {
        return SYNCHRONOUS;
    }

    @Override
    public void forward(String path) {
        // There is nothing to forward to, so this always throws, and wasForwarded stays false.
        throw new UnsupportedOperationException("forward is not supported");
    }

    @Override
    public boolean wasForwarded() {
        return false;
    }

    @Override
    public int refCnt() {
        // The request has no count of its own; it reports the body buffer's count.
        return content.refCnt();
    }

    @Override
    public NettyHttpRequest retain() {
        // Returns this rather than the buffer, so chained calls keep the request type.
        content.retain();
        return this;
    }

    @Override
    public NettyHttpRequest retain(int increment) {
        content.retain(increment);
        return this;
    }

    @Override
    public NettyHttpRequest touch() {
        content.touch();
        return this;
    }

    @Override
    public NettyHttpRequest touch(Object hint) {
        content.touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        // True only when this call drops the buffer's count to zero and frees it; the body stream
        // cannot be read after that.
        return content.release();
    }

    @Override
    public boolean release(int decrement) {
        return content.release(decrement);
    }

    /**
     * Stateless, so one instance serves every request.
     */
    private static final ResteasyAsynchronousContext SYNCHRONOUS = new ResteasyAsynchronousContext() {
        @Override
        public boolean isSuspended() {
            return false;
        }

        @Override
        public ResteasyAsynchronousResponse getAsyncResponse() {
            // Never suspended, so there is no asynchronous response to hand out.
            return null;
        }

        @Override
        public ResteasyAsynchronousResponse suspend() {
            throw new UnsupportedOperationException("asynchronous responses are not supported");
        }

        @Override
        public ResteasyAsynchronousResponse suspend(long millis) {
            // The timed forms refuse in the same way as suspend().
            return suspend();
        }

        @Override
        public ResteasyAsynchronousResponse suspend(long time,
                                                    java.util.concurrent.TimeUnit unit) {
            return suspend();
        }
    };
}
