/*
 * Converts each aggregated Netty request into a RESTEasy request and response pair for the next
 * handler. It builds the response first, so a malformed URI can be answered 400 at once. It then
 * resolves the absolute URI, raw query string and base path against the configured root, and
 * copies the headers into a case-insensitive map with the cookies parsed. The body is handed on
 * with its reference count raised.
 */
package com.alipay.sofa.rest.server.netty.support;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.specimpl.ResteasyHttpHeaders;
import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.jboss.resteasy.util.CaseInsensitiveMap;
import org.jboss.resteasy.util.CookieParser;

/**
 * Turns an aggregated Netty request into a {@link NettyHttpRequest} with its
 * {@link NettyHttpResponse}. It keeps no per-channel state, so one instance serves all channels.
 */
@ChannelHandler.Sharable
public class RestEasyHttpRequestDecoder extends MessageToMessageDecoder<FullHttpRequest> {

    private final SynchronousDispatcher dispatcher;
    private final String                root;
    private final String                protocol;
    /**
     * Server-wide switch; a connection stays alive only if both this and the request allow it.
     */
    private final boolean               keepAlive;

    public enum Protocol {
        HTTPS, HTTP
    }

    public RestEasyHttpRequestDecoder(SynchronousDispatcher dispatcher, String root,
                                      Protocol protocol, boolean keepAlive) {
        this.dispatcher = dispatcher;
        this.root = root;
        // Any value other than HTTPS, null included, selects plain "http" for building absolute
        // URIs.
        this.protocol = protocol == Protocol.HTTPS ? "https" : "http";
        this.keepAlive = keepAlive;
    }

    public SynchronousDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpRequest request, List<Object> out)
                                                                                             throws Exception {
        boolean keepAliveRequest = keepAlive && HttpUtil.isKeepAlive(request);
        NettyHttpResponse response = new NettyHttpResponse(ctx, keepAliveRequest);
        ResteasyUriInfo uriInfo;
        try {
            // URI.create rejects illegal characters, such as a raw space, with
            // IllegalArgumentException, which lands in this catch.
            uriInfo = extractUriInfo(request);
        } catch (Exception e) {
            response.sendError(400);
            // Nothing is added to out, so no downstream handler sees this request.
            return;
        }
        // the request keeps the body beyond this decoder, which releases the Netty request
        out.add(new NettyHttpRequest(ctx, extractHttpHeaders(request), uriInfo, request.method()
            .name(), response, HttpUtil.is100ContinueExpected(request), request.content()
            .retain()));
    }

    /**
     * The base URI is the server root, so a path outside the root keeps "/" as its base and is
     * answered 404 by the request handler.
     */
    private ResteasyUriInfo extractUriInfo(FullHttpRequest request) {
        // Without a Host header the absolute URI uses "unknown" as its authority.
        String host = request.headers().get(HttpHeaderNames.HOST, "unknown");
        String uri = request.uri();
        String absoluteUri = uri.startsWith(protocol + "://") ? uri : protocol + "://" + host
                                                                      + uri;
        int q = absoluteUri.indexOf('?');
        // The query string is cut at the first '?' and stays raw, with percent escapes not
        // decoded; with no '?' it is null.
        String queryString = q < 0 ? null : absoluteUri.substring(q + 1);
        String path = URI.create(absoluteUri).getRawPath();
        boolean underRoot = root != null && root.length() > 0
                            && (path.equals(root) || path.startsWith(root + "/"));
        return new ResteasyUriInfo(absoluteUri, queryString, underRoot ? root : "");
    }

    private ResteasyHttpHeaders extractHttpHeaders(FullHttpRequest request) {
        MultivaluedMap<String, String> headers = new CaseInsensitiveMap<String>();
        for (Map.Entry<String, String> header : request.headers()) {
            headers.add(header.getKey(), header.getValue());
        }
        ResteasyHttpHeaders httpHeaders = new ResteasyHttpHeaders(headers);
        Map<String, Cookie> cookies = new HashMap<String, Cookie>();
        // The case-insensitive map finds this header whatever case the client used.
        List<String> cookieHeaders = headers.get("Cookie");
        if (cookieHeaders != null) {
            for (String cookieHeader : cookieHeaders) {
                for (Cookie cookie : CookieParser.parseCookies(cookieHeader)) {
                    // A cookie name that appears more than once keeps the last value parsed.
                    cookies.put(cookie.getName(), cookie);
                }
            }
        }
        httpHeaders.setCookies(cookies);
        return httpHeaders;
    }
}
