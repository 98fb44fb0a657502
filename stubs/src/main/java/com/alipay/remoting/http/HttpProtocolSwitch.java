/* Stand-in for the remoting layer's HTTP beside its own protocol on one server port: a connection that starts with
 * an HTTP request line is handed from the TR frames to Netty's HTTP codec, and each request to the HttpProcessor
 * of its path (404 when none, 500 when it throws). */
package com.alipay.remoting.http;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProtocolSwitch extends ByteToMessageDecoder {

    private final Map<String, HttpProcessor> processors;

    public HttpProtocolSwitch(Map<String, HttpProcessor> processors) {
        this.processors = processors;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() < 4) {
            return;
        }
        String start = in.toString(in.readerIndex(), 4, StandardCharsets.US_ASCII);
        ChannelPipeline pipeline = ctx.pipeline();
        if ("GET ".equals(start) || "POST".equals(start)) {
            while (pipeline.last() != this) {
                pipeline.removeLast();
            }
            pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024),
                new Dispatcher());
        }
        pipeline.remove(this);
    }

    private class Dispatcher extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            HttpResponseWrapper response = new HttpResponseWrapper();
            HttpProcessor processor = processors.get(new QueryStringDecoder(request.uri()).path());
            if (processor == null) {
                response.setStatus(404);
            } else {
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, String> header : request.headers()) {
                    headers.put(header.getKey(), header.getValue());
                }
                try {
                    processor.handleRequest(new HttpRequestWrapper(request.method().name(), request
                        .uri(), headers, ByteBufUtil.getBytes(request.content())), response);
                } catch (Exception e) {
                    response.setStatus(500);
                    response.writeBytes(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] body = response.getBytes();
            FullHttpResponse answer = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(response.getStatus()), Unpooled.wrappedBuffer(body));
            for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
                answer.headers().set(header.getKey(), header.getValue());
            }
            answer.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(answer).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
