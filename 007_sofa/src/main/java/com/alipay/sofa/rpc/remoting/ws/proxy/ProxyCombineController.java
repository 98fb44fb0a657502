/*
 * Routes each incoming WS request one of two ways. If the request path names a service in this
 * XFire registry, or names none at all, the inherited XFire controller handles it. Otherwise the
 * request is relayed with Commons HttpClient to the app's proxy base URL, and the remote status,
 * content type and body are copied back. The service name comes from the inherited getService, so
 * it is the port-qualified path. Each relayed call builds its own HttpClient and releases the
 * method's connection in a finally block.
 */
package com.alipay.sofa.rpc.remoting.ws.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.HttpMethod;
import org.codehaus.xfire.XFire;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;

/**
 * Serves the services registered here and hands every other request on to the app's
 * core_proxy_url, waiting at most the proxy timeout for its answer.
 */
public class ProxyCombineController extends ProxyXFireController {

    /**
     * Application whose properties are read on every relayed call to find the proxy base URL.
     */
    private final String appName;
    /**
     * Milliseconds used both as the socket read timeout and as the connect timeout of the relay;
     * it is cast to int when applied.
     */
    private final long   proxyTimeout;

    public ProxyCombineController(XFire xfire, ServletContext servletContext, String appName,
                                  long proxyTimeout) {
        super(xfire, servletContext);
        this.appName = appName;
        this.proxyTimeout = proxyTimeout;
    }

    @Override
    public void doService(HttpServletRequest request, HttpServletResponse response)
                                                                                throws ServletException,
                                                                                IOException {
        String serviceName = getService(request);
        // A null name (no path, or just a slash) also goes to XFire; only a named but unregistered
        // service is relayed.
        if (serviceName == null || getServiceRegistry().hasService(serviceName)) {
            super.doService(request, response);
            return;
        }
        String proxyUrl = SofaRuntimeAdapter.getAppProperty(appName, "core_proxy_url", "");
        if (!proxyUrl.startsWith("http")) {
            proxyUrl = "http://" + proxyUrl;
        }
        String target = proxyUrl + request.getRequestURI()
                        + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        HttpMethod method;
        // Only POST carries a body, streamed from the incoming request with its content type; any
        // other HTTP method is relayed as GET.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            PostMethod post = new PostMethod(target);
            post.setRequestEntity(new InputStreamRequestEntity(request.getInputStream(), request
                .getContentType()));
            method = post;
        } else {
            method = new GetMethod(target);
        }
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Content-Length and Host are left for HttpClient to set from the streamed entity and
            // the target URL, since the incoming values describe the first hop.
            if (!"Content-Length".equalsIgnoreCase(name) && !"Host".equalsIgnoreCase(name)) {
                method.setRequestHeader(name, request.getHeader(name));
            }
        }
        HttpClient client = new HttpClient();
        // The two timeouts apply separately: connecting, and each blocking read, may each wait up
        // to proxyTimeout.
        client.getParams().setSoTimeout((int) proxyTimeout);
        client.getHttpConnectionManager().getParams().setConnectionTimeout((int) proxyTimeout);
        try {
            int status = client.executeMethod(method);
            // The remote status is passed through unchanged, error codes included; Content-Type is
            // the only response header copied.
            response.setStatus(status);
            if (method.getResponseHeader("Content-Type") != null) {
                response.setContentType(method.getResponseHeader("Content-Type").getValue());
            }
            InputStream in = method.getResponseBodyAsStream();
            OutputStream out = response.getOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
        } finally {
            // Runs even when executeMethod or the copy throws, so the exception propagates with
            // the connection already handed back.
            method.releaseConnection();
        }
    }
}
