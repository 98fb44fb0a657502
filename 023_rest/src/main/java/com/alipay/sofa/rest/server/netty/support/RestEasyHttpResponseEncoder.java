/*
 * Converts the NettyHttpResponse written by RequestHandler into a Netty DefaultFullHttpResponse,
 * taking the status from its numeric code and the body from its buffer. Each header value is
 * rendered by the provider factory's HeaderDelegate for the value's class, or by toString when
 * none exists. Keep-alive responses also get Content-Length and Connection headers.
 */
package com.alipay.sofa.rest.server.netty.support;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;
import java.util.Map;

import javax.ws.rs.ext.RuntimeDelegate;

import org.jboss.resteasy.spi.HttpResponse;

@ChannelHandler.Sharable
public class RestEasyHttpResponseEncoder extends MessageToMessageEncoder<HttpResponse> {

    private final RequestDispatcher dispatcher;

    public RestEasyHttpResponseEncoder(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, HttpResponse msg, List<Object> out)
                                                                                        throws Exception {
        // Any HttpResponse reaching this encoder must be a NettyHttpResponse, or the cast throws
        // ClassCastException.
        NettyHttpResponse nettyResponse = (NettyHttpResponse) msg;
        HttpResponseStatus status = HttpResponseStatus.valueOf(nettyResponse.getStatus());
        // retain gives the outgoing full response its own reference to the response buffer, which
        // is released once the message has been written.
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
            nettyResponse.getBuffer().retain());

        for (Map.Entry<String, List<Object>> entry : nettyResponse.getOutputHeaders().entrySet()) {
            String key = entry.getKey();
            for (Object value : entry.getValue()) {
                RuntimeDelegate.HeaderDelegate delegate = dispatcher.providerFactory.getHeaderDelegate(value
                    .getClass());

                // With a delegate, add keeps several values under one key; without one, set
                // replaces the previous value, so a key holding values a and b with no delegate
                // ends up with only b.
                if (delegate != null) {
                    response.headers().add(key, delegate.toString(value));
                } else {
                    response.headers().set(key, value.toString());
                }
            }
        }

        out.add(response);

        // The headers are set after the response is put in out, which still takes effect because
        // the same object is changed before encode returns; Content-Length is the buffer's
        // readable byte count, so a 12-byte body gives 12.
        if (nettyResponse.isKeepAlive()) {
            response.headers().set("Content-Length", nettyResponse.getBuffer().readableBytes());
            response.headers().set("Connection", "keep-alive");
        }
    }
}
